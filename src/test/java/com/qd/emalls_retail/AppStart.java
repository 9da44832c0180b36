/*
 * Starts the app under Robolectric and prints the visible text of each screen it reaches.
 * LoadingPageActivity is built first, and the code waits for whichever comes first: a shown
 * dialog, which is printed and ends the run, or a started activity. In the second case that intent
 * builds WebViewHostActivity. Its privacy dialog is printed and accepted, then the code waits
 * until the WebView has loaded a page ending in index.html and prints the login layout. print and
 * walk dump a view tree depth first.
 */
package com.qd.emalls_retail;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.qd.emalls_retail.activity.LoadingPageActivity;
import com.qd.emalls_retail.activity.WebViewHostActivity;
import com.qd.emalls_retail.common.constant.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric and prints what its screens show: the launcher and the result of
 * its version check, then (when it goes on) the web host with the privacy dialog, the H5 page it loads
 * and the login form. The gateway is the stand-in started here, or the one -Dqd.gateway.url names.
 * Not a test of its own (not picked by the default test run):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dqd.gateway.url=http://127.0.0.1:8080/api]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A gateway is started here only when no URL was given. AppTestSupport.gateway() then sets
        // the property, and this must happen before AppConstant.BUSI_URL is first read below.
        if (System.getProperty(AppConstant.GATEWAY_URL_PROPERTY) == null) {
            AppTestSupport.gateway();
        }
        System.out.println("== gateway: " + AppConstant.BUSI_URL);
        LoadingPageActivity launcher = Robolectric.buildActivity(LoadingPageActivity.class).setup().get();
        print("LoadingPageActivity", launcher.getWindow().getDecorView());

        // await keeps running the main looper until this returns non-null. A showing dialog means
        // the version check stopped on a message. Otherwise peek returns the started intent
        // without removing it from the queue.
        Object next = AppTestSupport.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                return d;
            }
            return shadowOf(launcher).peekNextStartedActivity();
        });
        if (next instanceof Dialog) {
            print("dialog", ((Dialog) next).getWindow().getDecorView());
            return;
        }
        // This takes the intent that peek left queued.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        System.out.println("== version check: up to date, starts " + intent.getComponent().getShortClassName());
        WebViewHostActivity host = Robolectric.buildActivity(WebViewHostActivity.class, intent).setup().get();
        // null accepts any shown app dialog, and the first one the web host shows is the privacy
        // dialog.
        Dialog policy = AppTestSupport.awaitDialog(null);
        print("privacy dialog", policy.getWindow().getDecorView());
        // button1 is the positive button, so the policy is accepted.
        AppTestSupport.click(policy, android.R.id.button1);
        WebView web = (WebView) ((ViewGroup) host.findViewById(R.id.parent_web_layout)).getChildAt(0);
        // Earlier loads with other URLs are ignored until the last loaded URL ends in index.html.
        String url = AppTestSupport.await(() -> {
            String u = shadowOf(web).getLastLoadedUrl();
            return u != null && u.endsWith("index.html") ? u : null;
        });
        System.out.println("== H5 page loaded: " + url);
        print("WebViewHostActivity (login)", host.findViewById(R.id.lay_login));
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        walk(root, "  ");
    }

    /**
     * A view that is not VISIBLE returns before the recursion, so its whole subtree is left out.
     */
    private static void walk(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Order matters: EditText is tested first, and CompoundButton comes before Button
            // because CompoundButton is a Button subclass. Without that order a CheckBox would
            // print as "button".
            String kind = view instanceof EditText ? "input" : view instanceof android.widget.CompoundButton ? "check"
                    : view instanceof android.widget.Button ? "button" : "text";
            String text = t.getText().toString();
            // Empty text falls back to the hint in parentheses, for example "(phone)".
            if (text.isEmpty() && t.getHint() != null) {
                text = "(" + t.getHint() + ")";
            }
            // Plain text views with nothing to show are skipped, while inputs, checks and buttons
            // print even when empty.
            if (!text.isEmpty() || !"text".equals(kind)) {
                // Line breaks inside the text are re-indented so continuation lines stay under
                // their entry.
                System.out.println(indent + "[" + kind + "] " + text.replace("\n", "\n" + indent + "        "));
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children get the same indent, so the output is a flat list in tree order.
                walk(g.getChildAt(i), indent);
            }
        }
    }
}
