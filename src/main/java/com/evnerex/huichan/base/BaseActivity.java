package com.evnerex.huichan.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evnerex.huichan.R;
import com.evnerex.huichan.login.LoginActivity;
import com.evnerex.huichan.util.Common;
import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.evnerex.huichan.util.SystemUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.xutils.x;

/**
 * Base for every screen: window setup, font scale, view injection, the init hooks, keyboard
 * hiding, and kick-out handling for the IM login.
 */
@SuppressLint("NewApi")
public abstract class BaseActivity extends SlideBackActivity {

    protected Activity mActivity;
    protected Context mContext;
    protected String baseUrl;
    protected String appHost;
    public boolean slideBackEnabled = false; // 当侧滑返回时此参数将控制Activity的侧滑状态。true状态时支持侧滑，为false不支持侧滑
    private GestureDetector mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不显示标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity = this;
        mContext = this;

        String fontScale = SharedPreferenceUtil.getString(mContext, "font");
        // No stored "font" means scale 1; a stored value that isn't a number makes parseFloat
        // throw here.
        if (fontScale == null) {
            SystemUtil.scaleTextSize(mActivity, 1);
        } else {
            SystemUtil.scaleTextSize(mActivity, Float.parseFloat(fontScale));
        }

        setMainLayout();

        baseUrl = getResources().getString(R.string.app_url);
        appHost = getResources().getString(R.string.app_host);
        //注入view和时间
        x.view().inject(this);
        // Subclasses can rely on this order: data before events, then data after events.
        initBeforeData();
        initEvents();
        initAfterData();


        String account = SharedPreferenceUtil.getString(mContext, "account");
        String pwd = SharedPreferenceUtil.getString(mContext, "password");
        boolean autoLogin = SharedPreferenceUtil.getBoolean(mContext, "autoLogin");
        Log.i("loginInfo", account + " " + autoLogin);
        // Kick-out observers are registered only for an auto-login session with a saved account
        // and password.
        if (account != null && pwd != null && autoLogin) {
            registerObservers(true);
        }

        mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Closes the screen on a rightward fling over 200 raw pixels, and only while
                // slideBackEnabled is true.
                if (e2.getRawX() - e1.getRawX() > 200 && slideBackEnabled) {
                    finish();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }


    protected abstract void setMainLayout();


    protected abstract void initBeforeData();


    protected abstract void initEvents();


    protected abstract void initAfterData();

    public abstract void back(View v);


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * 设置位置的兼容问题
     *
     * @param pos       list的位置
     * @param listView listview控件
     */
    protected void setListViewPos(int pos, ListView listView) {
        // smoothScrollToPosition needs API 8 (FROYO); older devices jump with setSelection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            listView.smoothScrollToPosition(pos);
        } else {
            listView.setSelection(pos);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    protected void startActivity(String actionName, Bundle extras) {
        Intent intent = new Intent();
        intent.setAction(actionName);
        if (extras != null) {
            intent.putExtras(extras);
        }
        BaseActivity.this.startActivity(intent);
    }

    protected void startActivity(Class<?> cls) {
        startActivity(cls, null);
    }

    /**
     * A non-null bundle is nested under the "bundle" extra rather than merged, so the target must
     * read getBundleExtra("bundle").
     */
    protected void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, cls);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        BaseActivity.this.startActivity(intent);

    }

    protected void startActivityFor(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, cls);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        BaseActivity.this.startActivityForResult(intent, requestCode);

    }

    protected void startActivityForAnima(Intent intent) {
        startActivityForAnima(intent, null);
    }


    protected void startActivityForAnima(Intent intent,
                                         Activity activity) {
        if (intent != null) {
            if (activity != null) {
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.scale_in,
                        R.anim.scale_out);
                return;
            }
            BaseActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom,
                    R.anim.slide_in_from_top);
        }

    }

    protected void startActivityForResultAndAnima(Intent intent,
                                                  int requestCode) {
        startActivityForResultAndAnima(intent, requestCode, null);

    }

    protected void startActivityForResultAndAnima(Intent intent,
                                                  int requestCode, Activity activity) {
        if (intent != null) {
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
                activity.overridePendingTransition(R.anim.scale_in,
                        R.anim.scale_out);
                return;
            }
            BaseActivity.this.startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
        }
    }

    public static int getScreenHeight(Context context) {

        int height = 0;
        // A null context yields 0 rather than throwing.
        if (context == null) {
            height = 0;
        } else {
            DisplayMetrics displayMetrics = context.getApplicationContext()
                    .getResources().getDisplayMetrics();
            height = displayMetrics.heightPixels;
        }
        return height;
    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyBoard() {
        Log.i("hideKeyBoard", "hideKeyBoard");
        View focused = this.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */

    protected void showKeyBoard() {
        Log.i("showKeyBoard", "showKeyBoard");
        View focused = this.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focused, 0);
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN, a tap outside the focused EditText or Button hides the keyboard before
        // normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            boolean ret = isShouldHideInput(v, ev);
            if (ret) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here, since isShouldHideInput returns false for null.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Other focused views never hide the keyboard.
        if (v != null && (v instanceof EditText || v instanceof Button)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Edges count as outside: view at left 100, width 200 gives right 300, so a tap at x
            // 300 hides the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    public void showShortToast(String tip) {
        Toast.makeText(BaseActivity.this, tip, Toast.LENGTH_SHORT).show();
    }

    protected void showShortToast(int resId) {
        Toast.makeText(BaseActivity.this, resId, Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            Log.i("broadcastReceiver", "broadcastReceiver kill " + intent.getAction() + " " + reason);
            // A non-empty reason such as home or recent apps leaves the app running; only an empty
            // or missing reason goes on to end the process.
            if (!Common.isNullOrEmpty(reason)) {
                return;
            }
            Log.i("broadcastReceiver", "killed ");
            //收集异常后处理
            MobclickAgent.onKillProcess(context);
            unregisterReceiver(this);
            finish();
            // Ends the whole process, not just this activity.
            android.os.Process.killProcess(android.os.Process.myPid());

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("broadcastReceiver", "broadcastReceiver kill onResume");
        //应用程序后台时候调用


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered afresh on every resume and released on pause.
        registerReceiver(broadcastReceiver, intentFilter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether or not onCreate registered the observers.
        registerObservers(false);
    }

    // 监听在别处登陆的情况
    private void registerObservers(boolean register) {
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientsObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(userStatusObserver, register);
    }


    // 注销
    protected void onLogout() {
        // The account is kept; without password, autoLogin and the saved member, later onCreate
        // calls won't register the observers and the login gates open again.
        SharedPreferenceUtil.removeSetting(mContext, "password");
        SharedPreferenceUtil.removeSetting(mContext, "autoLogin");
        mContext.deleteFile("object.dat");
        NIMClient.getService(AuthService.class).logout();

        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    Observer<StatusCode> userStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode code) {
            if (code.wontAutoLogin()) {
                int device = SharedPreferenceUtil.getInt(mContext, "DEVICE");
                // -1 is what clientsObserver stores when no other client is online, and in that
                // case no kick-out dialog is shown.
                if (device == -1) return;
                kickOut(code);
            } else {
                if (code == StatusCode.NET_BROKEN || code == StatusCode.UNLOGIN || code == StatusCode.CONNECTING) {
                } else if (code == StatusCode.LOGINING) {

                } else {

                }
            }
        }
    };
    Observer<List<OnlineClient>> clientsObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(final List<OnlineClient> onlineClients) {
            // Null or empty both store -1; otherwise only the first client's type is kept.
            if (onlineClients == null || onlineClients.size() == 0) {
                SharedPreferenceUtil.putInt(mContext, "DEVICE", -1);
            } else {
                OnlineClient client = onlineClients.get(0);
                SharedPreferenceUtil.putInt(mContext, "DEVICE", client.getClientType());

                switch (client.getClientType()) {
                    default:
                        break;
                }
            }
        }

    };


    // 被踢出的提示
    private void kickOut(StatusCode code) {
        if (code == StatusCode.PWD_ERROR) {
            Log.e("IMUser", "user password error");
        } else {
            Log.i("IMUser", "Kicked!");
        }
        String client;
        int type = NIMClient.getService(AuthService.class).getKickedClientType();
        // Only types 4, 16 and 32 get their own label; every other value is shown as 移动端.
        switch (type) {
            case 4:
                client = "电脑端";
                break;
            case 16:
                client = "网页端";
                break;
            case 32:
                client = "服务端";
                break;
            default:
                client = "移动端";
                break;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(android.R.drawable.ic_dialog_info).setTitle(
                "下线通知").setMessage(String.format("你的帐号被%1$s踢出下线，请确定帐号信息安全", client));
        // Not cancelable, so the dialog can only be closed with the button, which always runs
        // onLogout.
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onLogout();
            }
        });
        dialog.create().show();
    }
}
