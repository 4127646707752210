/*
 * Shows the forum in a WebView and reloads it in onResume each time the screen comes back, adding
 * the stored user token to the address when one exists. The reload is skipped only right after an
 * image pick. Page links go through the WebViewClient: the login link opens LoginActivity, and
 * every other link loads in place and shows or hides the back arrow depending on whether it is the
 * forum root. The WebChromeClient file-chooser callbacks keep the page's upload callback in
 * mUploadMessage and start an image picker with request code 1. onActivityResult hands the picked
 * Uri back and sets b_load, so the next onResume skips its reload.
 */
package com.ralterex.etravel.question;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.Apps;
import com.ralterex.etravel.R;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ProgressWebView;

public class QuestionActivity extends BaseActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private TextView tv_top_title;
    private ImageView img_top_back;
    private ProgressWebView webView;
    private String url = "";
    // 从图片选择返回时不重新加载页面
    private boolean b_load = false;
    /**
     * Holds the callback from the latest chooser request, or null when none is pending;
     * onActivityResult returns early in that case.
     */
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        findView();
    }

    private void findView() {
        preferences = Common.getSharedPreferences(getApplicationContext());
        tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText("E社区");
        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        img_top_back.setOnClickListener(this);
        webView = (ProgressWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // 打开图片选择器
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Each overload stores the callback and starts the same image-only chooser with
                // request code 1, which onActivityResult matches on; the overloads differ only in
                // arguments they ignore.
                mUploadMessage = uploadMsg;
                Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
                intentImage.addCategory(Intent.CATEGORY_OPENABLE);
                intentImage.setType("image/*");// 表示允许选择图片
                startActivityForResult(Intent.createChooser(intentImage, "完成操作需要使用"), 1);
            }

            // 打开图片选择器
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;

                Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
                intentImage.addCategory(Intent.CATEGORY_OPENABLE);
                intentImage.setType("image/*");
                startActivityForResult(Intent.createChooser(intentImage, "完成操作需要使用"), 1);
            }

            // 打开图片选择器
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
                intentImage.addCategory(Intent.CATEGORY_OPENABLE);
                intentImage.setType("image/*");// 表示允许选择图片
                startActivityForResult(Intent.createChooser(intentImage, "完成操作需要使用"), 1);

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("WebView", url);
                if (url.contains("member.php?mod=logging&action=login")) {
                    // Request code 0 is not handled in onActivityResult, but on return onResume
                    // runs with b_load false and reloads, reading the token again. Returning true
                    // for every link keeps all navigation inside this WebView.
                    startActivityForResult(new Intent(QuestionActivity.this, LoginActivity.class), 0);
                } else {
                    // The arrow is hidden exactly on the forum root, because this screen has
                    // nothing behind it.
                    if (url.equals(Apps.apiUrl() + "forum.php")) {
                        img_top_back.setVisibility(View.GONE);
                    } else {
                        img_top_back.setVisibility(View.VISIBLE);
                    }
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onActivityResult before onResume when the chooser returns, so b_load set
        // there makes this skip a reload that would discard the page waiting for its upload.
        // Resetting it afterwards makes the next resume reload again.
        if (!b_load) {
            if (!preferences.getString("_USER_TOKEN", "").equals("")) {
                // The token is appended only when it is non-empty; otherwise the plain forum
                // address is used.
                url = Apps.apiUrl() + "gobbs.php?goto=forum&token=" + preferences.getString("_USER_TOKEN", "");
            } else {
                url = Apps.apiUrl() + "gobbs.php?goto=forum";
            }

            // Logs only the part before "&token=", e.g. "…gobbs.php?goto=forum&token=xyz" logs
            // "…gobbs.php?goto=forum". Without a token the whole address is logged.
            Log.e("ylh", url.split("&token=")[0]);
            webView.loadUrl(url);
        }
        b_load = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.img_top_back:
            // With no history, tapping the arrow does nothing.
            if (webView.canGoBack()) {
                // goBack loads later, so the page it goes to is read from the history first
                WebBackForwardList history = webView.copyBackForwardList();
                String back = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                webView.goBack();// 返回上一页面
                if (back.equals(Apps.apiUrl() + "forum.php")) {
                    img_top_back.setVisibility(View.GONE);
                } else {
                    img_top_back.setVisibility(View.VISIBLE);
                }
            }
            break;


        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (null == mUploadMessage)
                return;
            // Null is passed when the pick was cancelled or returned no intent, so the page's
            // pending upload still gets an answer. The field is cleared afterwards so each
            // callback is answered once.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            b_load = true;

        }

    }
}
