/*
 * Drives the home screen: each onStart posts message 5 to mHandler, which fetches the home data,
 * and that reply (case 2) stores links and contact values in LocalStorage, may offer an app
 * update, and posts 4 when a phone_token is stored. The reply to 4 (case 3) fills the credit views
 * and sets v_status, can_borrow_amount and is_apply_borrow, which onViewClicked later reads to
 * choose the next activity. An update goes from the dialog to downloadApk, which registers a
 * completion receiver and asks for storage permission; startDownload then enqueues the APK and
 * install opens it. onDestroy unregisters that receiver.
 */
package com.eltevan.haitao.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.eltevan.haitao.ApproveActivity;
import com.eltevan.haitao.BorrowMoneyActivity;
import com.eltevan.haitao.BorrowOrderActivity;
import com.eltevan.haitao.EnterActivity;
import com.eltevan.haitao.R;
import com.eltevan.haitao.utils.HttpView;
import com.eltevan.haitao.utils.ToastUtils;
import com.eltevan.haitao.view.LocalStorage;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class HomePageFragment extends Fragment {


    @BindView(R.id.huankuan)
    LinearLayout huankuan;
    @BindView(R.id.approve_ok)
    Button approveOk;
    @BindView(R.id.undrawn)
    TextView undrawn;
    @BindView(R.id.remaining_undrawn)
    TextView remainingUndrawn;
    @BindView(R.id.me_woyjk)
    Button meWoyjk;
    @BindView(R.id.renzhen)
    LinearLayout renzhen;
    @BindView(R.id.approve_renz)
    TextView approveRenz;
    @BindView(R.id.approve_lin)
    LinearLayout approveLin;
    /**
     * Latest version number from the home response; it is compared with the stored
     * versionCode_packInfo to decide whether to show the update prompt.
     */
    int version;
    /**
     * Filled from the home and borrower responses; v_status, can_borrow_amount and is_apply_borrow
     * stay null until case 3 has run, and onViewClicked reads them.
     */
    String installedVersion,can_borrow_amount,v_status,download_url,update_msg,is_apply_borrow;
    private DownloadManager dm;
    /**
     * Id returned by enqueue for the current APK download.
     */
    private long downloadId;
    /**
     * Set only once downloadApk runs, which is why onDestroy checks it for null before
     * unregistering.
     */
    private BroadcastReceiver receiver;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage, container, false);
        // Fills the @BindView fields and hooks onViewClicked to the four clickable views; mHandler
        // writes to these views, so binding must happen before onStart triggers the first request.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Runs on every start, not only the first, so the data is reloaded each time the fragment
        // becomes visible again, for example after returning from another activity.
        mHandler.sendEmptyMessage(5);
        super.onStart();
    }

    /**
     * Requests and replies go through this one Handler: 5 and 4 start HTTP calls, 2 and 3 carry a
     * JSON body in msg.obj, and 404 and 888 show an error toast.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 404:
                    ToastUtils.showShort(getActivity(), "请求失败,网络异常");
                    break;
                case 2://首页
                    try {
                        // msg.obj is turned into text with String.valueOf before parsing; any
                        // missing key throws JSONException, which skips the rest of this case,
                        // including the follow-up request for message 4.
                        JSONObject obj = new JSONObject(String.valueOf(msg.obj));
                        version = obj.getInt("version");
                        download_url = obj.getString("download_url");
                        update_msg = obj.getString("update_msg");
                        LocalStorage.set("tel_mobile", obj.getString("tel"));
                        JSONObject urls = obj.getJSONObject("urls");
                        LocalStorage.set("fee_mobile", urls.getString("fee"));
                        LocalStorage.set("contract_mobile", urls.getString("contract"));
                        LocalStorage.set("secret_mobile", urls.getString("secret"));
                        LocalStorage.set("privacy_mobile", urls.getString("privacy"));
                        installedVersion = (String) LocalStorage.get("versionCode_packInfo");
                        // Example: a server version of 12 against a stored "11" gives 12 > 11 and
                        // shows the dialog; an equal or lower version shows nothing.
                        if (version>Integer.parseInt(installedVersion)){
                            showUpdateDialog();
                        }
                        String token_phone = (String) LocalStorage.get("phone_token");
                        // The borrower lookup is chained here, after the home data, and only for a
                        // logged-in user with a non-empty phone_token.
                        if (token_phone != null && !token_phone.equals("")) {
                            mHandler.sendEmptyMessage(4);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3://借款人信息
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(msg.obj));
                        LocalStorage.set("secret_mobile_idd", jsonObject.getString("mobile"));
                        LocalStorage.set("secret_name_na", jsonObject.getString("name"));
                        String credit_limit = jsonObject.getString("credit_limit");
                        can_borrow_amount = jsonObject.getString("can_borrow_amount");
                        // credit_limit and the remaining amount are shown only when
                        // can_borrow_amount is non-empty; otherwise both views keep their previous
                        // text.
                        if (can_borrow_amount!=null && !"".equals(can_borrow_amount)){
                            remainingUndrawn.setText("剩余可用额度:" + can_borrow_amount);
                            undrawn.setText(credit_limit);
                        }
                        v_status = jsonObject.getString("v_status");
                        // Each status picks a label and a colour; only "yes" hides approveLin, and
                        // a value outside these four leaves the label unchanged.
                        if (v_status.equals("none")) {
                            approveRenz.setText("你尚未完成认证");
                            approveRenz.setTextColor(Color.parseColor("#518FD1"));
                        } else if (v_status.equals("waiting")) {
                            approveRenz.setText("正在认证中……");
                            approveRenz.setTextColor(Color.parseColor("#518FD1"));
                        } else if (v_status.equals("yes")) {
                            approveRenz.setText("完成认证");
                            approveRenz.setTextColor(Color.parseColor("#04AE29"));
                            approveLin.setVisibility(View.GONE);
                        } else if (v_status.equals("")) {
                            approveRenz.setText("认证未通过");
                            approveRenz.setTextColor(Color.parseColor("#D44238"));
                        }
                        // Read last, so a JSONException from an earlier key leaves is_apply_borrow
                        // at its previous value.
                        is_apply_borrow =  jsonObject.getString("is_apply_borrow");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4://借款人信息
                    ArrayList<org.apache.http.NameValuePair> infoParams = new ArrayList<>();
                    // The 3 matches the case that parses the borrower reply; the parameter list is
                    // empty.
                    HttpView infoRequest = new HttpView(getActivity(), mHandler, "user/get_info?", infoParams, 3);
                    infoRequest.getHttp();
                    break;
                case 5://首页
                    ArrayList<org.apache.http.NameValuePair> homeParams = new ArrayList<>();
                    // The 2 matches the case that parses the home reply.
                    HttpView homeRequest = new HttpView(getActivity(), mHandler, "home/index?", homeParams, 2);
                    homeRequest.getHttp();
                    break;
                case 888:
                    String errorMsg = (String) msg.obj;
                    // Null or empty messages are dropped, so no blank toast appears.
                    if (errorMsg != null && !"".equals(errorMsg)) {
                        ToastUtils.showShort(getActivity(), errorMsg);
                    }
                    break;
            }
        }
    };


    /**
     * All four views share this method and are told apart by id; each one first checks phone_token
     * and sends a user without one to EnterActivity.
     */
    @OnClick({R.id.renzhen, R.id.approve_ok, R.id.huankuan, R.id.me_woyjk})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.huankuan:
                String token_phone7 = (String) LocalStorage.get("phone_token");
                if (token_phone7 == null || "".equals(token_phone7)) {
                    startActivity(new Intent(getActivity(), EnterActivity.class));
                } else if (v_status == null || "".equals(v_status)) {

                } else {
                    // Only a fully verified user reaches BorrowOrderActivity; any other status
                    // gets a toast and is sent to ApproveActivity.
                    if (v_status.equals("yes")) {
                        startActivity(new Intent(getActivity(), BorrowOrderActivity.class));
                    } else {
                        Toast.makeText(getActivity(), "您尚未完成认证，请先认证", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getActivity(), ApproveActivity.class));
                    }
                }
                break;
            case R.id.approve_ok:
                String token_phone = (String) LocalStorage.get("phone_token");
                if (token_phone == null || "".equals(token_phone)) {
                    startActivity(new Intent(getActivity(), EnterActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), ApproveActivity.class));
                }
                break;
            case R.id.renzhen:
                // Queues a home refresh; it runs after this click has been handled.
                mHandler.sendEmptyMessage(5);
                String token_phone1 = (String) LocalStorage.get("phone_token");
                if (token_phone1 == null || "".equals(token_phone1)) {
                    startActivity(new Intent(getActivity(), EnterActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), ApproveActivity.class));
                }
                break;
            case R.id.me_woyjk:
                // The refresh is only queued, so the checks below read the fields as they were
                // left by the last completed response.
                mHandler.sendEmptyMessage(5);
                String token_phone2 = (String) LocalStorage.get("phone_token");
                if (token_phone2 == null || "".equals(token_phone2)) {
                    startActivity(new Intent(getActivity(), EnterActivity.class));
                } else if (v_status == null || "".equals(v_status)) {

                } else {
                    if (v_status.equals("yes")) {
                        // Checks run in order: verified, then amount not "0", then is_apply_borrow
                        // not "no"; for example "yes", "500", "yes" opens BorrowMoneyActivity,
                        // while an amount of "0" stops at the first toast.
                        if (can_borrow_amount.equals("0")){
                            Toast.makeText(getActivity(), "您的额度已用完，请先还款。", Toast.LENGTH_LONG).show();
                        }else {
                            if (is_apply_borrow.equals("no")){
                                Toast.makeText(getActivity(), "借款申请失败，如有疑问请联系客服！", Toast.LENGTH_LONG).show();
                            }else {
                                startActivity(new Intent(getActivity(), BorrowMoneyActivity.class));
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "您尚未完成认证，请先认证", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getActivity(), ApproveActivity.class));
                    }
                }
                break;
        }
    }

    // 固定下载路径的更新dialog
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled and has only a positive button, so the user cannot
        // dismiss the prompt without starting the update.
        builder.setCancelable(false);
        builder.setTitle("更新提示");
        builder.setMessage(update_msg);
        builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 设置不能点击取消退出对话框，避免多次点击下载叠加。
                // 把mShowing字段设为false，使下面的dismiss()不会关闭对话框。
                try {
                    java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, false);
                    dialog.dismiss();
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                } catch (Exception e) {
                }
                // Exceptions from the reflection step are ignored, so the download starts whether
                // or not the dialog could be kept open.
                downloadApk();
            }
        });

        builder.show();
    }

    private int downloadApk() {
        // Stored in the field before registering so that onDestroy can unregister it; on a
        // completion broadcast it calls install with the broadcast's context.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                    //下载完毕之后自动启动安装过程
                    install(context);
            }
        };
        // Registered before the permission request, so it is already listening before any download
        // can be enqueued.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // 权限请求
        RxPermissions.getInstance(getActivity())
                .request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        // When the permission is refused, no download starts.
                        if (granted) {
                            startDownload(download_url);
                        }
                    }
                });
        return 1;
    }

    /*安装apk文件*/
    public void install(Context context) {
        // Same public Downloads folder and file name that startDownload writes to.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "haitaoApp.apk");
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(getActivity(), "com.eltevan.haitao.fileprovider", file);
            final Intent install2 = new Intent(Intent.ACTION_VIEW);
            install2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install2.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install = install2;
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install = intent;
        }
        // FLAG_ACTIVITY_NEW_TASK is set in both branches because the context may be the receiver's
        // context rather than an activity.
        context.startActivity(install);
    }

    private void startDownload(String url) {
        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        // Deleting an earlier copy first keeps the download at exactly haitaoApp.apk, the name
        // install opens, because DownloadManager does not overwrite an existing file.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "haitaoApp.apk").delete();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "haitaoApp.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("下载新版本");
        // enqueue returns at once; completion is reported through the broadcast registered in
        // downloadApk.
        downloadId = dm.enqueue(request);
    }
}
