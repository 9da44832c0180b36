/*
 * Runnable that drops keys past their expiry time from a map it shares with the caller, logging
 * each key's cert id and expiry.
 */
package privador.sdk.api.thread;

import android.util.Log;

import java.util.Date;
import java.util.Map;

public class CleanKeyThread implements Runnable{

    public Map<String, Key> rsaKeyMap;

    public CleanKeyThread(Map<String, Key> rsaKeyMap){
        this.rsaKeyMap = rsaKeyMap;
    }

    @Override
    public void run() {
        Date nowTime = new Date();
        try{
            for(Map.Entry<String,Key> entry:rsaKeyMap.entrySet()){
                Log.d("当前存放秘钥","certid:"+entry.getKey()+"; 过期时间:"+entry.getValue().getOverDueTime());
                // Strictly after, so a key due exactly now survives this pass.
                if (nowTime.after(entry.getValue().getOverDueTime())){
                    rsaKeyMap.remove(entry.getKey());
                }
            }
        }catch (Exception e){
            // Any error ends the pass and is only logged.
            Log.e("定时查询秘钥对异常","error"+e);
        }
    }
}
