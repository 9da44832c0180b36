/*
 * Collects the settings for one log capture request: a remote flag, a timeout capped at ten
 * minutes and at most two filter conditions. A filter comes from create() and is configured
 * through chained setters, each returning the same instance. The capture module in this package
 * then reads it back through the protected getters. Conditions are kept in a map keyed by their
 * runtime class, so each condition type appears at most once, and addCondition only lets Package
 * and Level be combined.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.logcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogcatFilter {

    private boolean isRemote;

    /**
     * Cap in milliseconds: 10 * 60 * 1000 = 600000, that is ten minutes. It is also the timeout
     * when setTimeout is never called.
     */
    private static final long MAX_TIMEOUT = 10 * 60 * 1000;

    private long timeout = MAX_TIMEOUT; // 上限10分钟（10 * 60 * 1000）

    /**
     * Keyed by the condition's runtime class. Every shown condition type is final, so getClass()
     * equals the nested class, which lets addCondition find entries with Package.class and
     * Level.class.
     */
    private Map<Class, Condition> conditions;

    /**
     * Private, so instances come only from create(). A new instance starts with an empty map,
     * remote off and the maximum timeout.
     */
    private LogcatFilter() {
        if (conditions == null)
            conditions = new HashMap<Class, Condition>();
        else
            conditions.clear();
    }

    protected boolean isRemote() {
        return isRemote;
    }

    protected long getTimeout() {
        return timeout;
    }

    /**
     * Returns a new list of the stored conditions, so callers can change the list without touching
     * the filter. Its order follows HashMap iteration and need not match the order of addCondition
     * calls.
     */
    protected List<Condition> getConditions() {
        List<Condition> conditions = new ArrayList<Condition>();
        for (Class key : this.conditions.keySet()) {
            conditions.add(this.conditions.get(key));
        }
        return conditions;
    }


    public static LogcatFilter create() {
        return new LogcatFilter();
    }

    public LogcatFilter setRemote(boolean isRemote) {
        this.isRemote = isRemote;
        return this;
    }

    public LogcatFilter setTimeout(long millis) {
        // Clamps only from above: 900000 becomes 600000, while 5000 is stored unchanged. Zero and
        // negative values also pass through untouched.
        this.timeout = Math.min(millis, MAX_TIMEOUT);
        return this;
    }

    /**
     * Accepts the first condition of any type. After that, a Package may join a Level and a Level
     * may join a Package; with both present, a further Level replaces the old one. Every other
     * case throws IllegalArgumentException and leaves the map unchanged. For example, Tag then
     * Level throws the too-many message, and Package then Tag throws the package/level message. A
     * null condition on an empty filter fails at getClass().
     */
    public LogcatFilter addCondition(Condition condition) {
        if (conditions.isEmpty()) {

            conditions.put(condition.getClass(), condition);

        } else {
            // 包名过滤，则只允许再用等级进行过滤，其他任何过滤均不允许
            if (conditions.get(Package.class) != null) {
                if (condition instanceof Level) {
                    conditions.put(condition.getClass(), condition);
                } else {
                    throw new IllegalArgumentException("Only package name and level can be filtered at the same time!!!");
                }
            } else if (conditions.get(Level.class) != null) {
                if (condition instanceof Package) {
                    conditions.put(condition.getClass(), condition);
                } else {
                    throw new IllegalArgumentException("Only package name and level can be filtered at the same time!!!");
                }
            } else {
                throw new IllegalArgumentException("Too many filter conditions!!!");
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "LogcatFilter{" +
                "isRemote=" + isRemote +
                ", timeout=" + timeout +
                ", conditions=" + conditions +
                '}';
    }

    /**
     * 过滤条件接口
     */
    public interface Condition {
    }

    /**
     * 包名过滤
     */
    public final static class Package implements Condition {
        private String pkgName;

        /**
         * Outside code must supply a package name. The string is stored as given, null included;
         * the other condition types follow the same pattern.
         */
        private Package() {
        }

        public Package(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getPkgName() {
            return pkgName;
        }
    }

    /**
     * 标签过滤
     */
    public final static class Tag implements Condition {
        private String tag;

        private Tag() {
        }

        public Tag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * 标签一致且包含指定关键字过滤
     */
    public final static class Key implements Condition {
        private String key;

        private Key() {
        }

        public Key(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 日志等级过滤
     */
    public final static class Level implements Condition {
        private String level;

        private Level() {
        }

        public Level(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }
    }

    /**
     * 进程号过滤
     */
    public final static class Pid implements Condition {
        private String pid;

        private Pid() {
        }

        public Pid(String pid) {
            this.pid = pid;
        }

        public String getPid() {
            return pid;
        }
    }
}
