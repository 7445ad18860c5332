/*
 * Runs a Wi-Fi provisioning screen. The user enters the SSID, which is prefilled from the current
 * network, and the password. A worker thread then sends an "easyconfig" JSON request through the
 * shared BLNetwork instance, whose requestDispatch call blocks until it returns a JSON reply
 * holding code and msg. Before configuration, MyThread repeatedly probes the device list into
 * allProbeListQIAN for about five seconds to record which devices already exist. If easyconfig
 * returns a nonzero code, probeList keeps polling into allProbeList until a task posted 15 seconds
 * later ends the loop and compares keys against that earlier snapshot to decide whether a new
 * device appeared. myHandler turns messages 257 and 258 into showing and dismissing the progress
 * dialog, and dismissing that dialog also sends cancel_easyconfig.
 */
package com.beldaza.airConditioner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.beldaza.airConditioner.ap_config.APConfigActivity;
import com.beldaza.airConditioner.modbus.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ConfigDeviceActivity extends Activity {
    /**
     * Keys of the request and reply JSON objects: every request carries api_id and command, and
     * every reply is read for code and msg.
     */
    private String api_id = "api_id",command = "command",CODE = "code",MSG = "msg";
    private Context mContext = ConfigDeviceActivity.this;
    /**
     * The dialog of this instance's configuration.
     */
    Dialog progressbarDialog;
    private EditText mEtWifiSSIDEditText,mEtWifiPasswordEditText;
    private CheckBox mShowPassword;
    private Button mBtnEasyConfig;
    private RelativeLayout mFinish;
    private TextView tv_help;
    private TextView tv_help2;
    /**
     * cycleQIAN keeps MyThread's probe loop running and is cleared by timeout after 5000 ms, by
     * the start button and by onDestroy; cycle keeps the polling loop in easyConfig running and is
     * cleared by the delayed 15-second check.
     */
    boolean cycleQIAN = true,cycle = true;
    /**
     * Snapshot of the devices seen before configuration; entries are added by MAC while
     * collecting, but the later comparison matches them by key.
     */
    ArrayList<DeviceInfo> allProbeListQIAN = new ArrayList<DeviceInfo>();
    Gson				gson = new Gson();
    /**
     * Devices polled after a nonzero easyconfig reply; probeList merges them by MAC, and the
     * delayed check compares them with the snapshot.
     */
    ArrayList<DeviceInfo> allProbeList = new ArrayList<DeviceInfo>();
    /**
     * Set when the user taps the dialog's cancel text, so the easyconfig reply is reported as a
     * cancellation whatever its code.
     */
    boolean isByUesrCancle = false;
    /**
     * Created on the main thread with the activity, so the 15-second result check posted from the
     * worker thread runs on the main thread.
     */
    Handler handler2 = new Handler();
    /**
     * Created and started once; the null check in onStart stops a second thread when the activity
     * returns to the foreground.
     */
    MyThread mMyThread;
    private String gateway;
    private TextView mTitle;
    private RelativeLayout mApConfig;
    /**
     * Preferences file "apconfig"; its "showButton" flag decides whether the AP configuration
     * entry is visible.
     */
    private SharedPreferences sp;
    /**
     * Shared instance held by MyApplication; every request in this class goes through its blocking
     * requestDispatch.
     */
    private BLNetwork mBlNetwork;
    private ArrayList<DeviceInfo> deviceArrayList;
    //GDPR专用窗口
    boolean isShowGDPR = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_device_layout2);
        // Preferences must be loaded before findView, which reads "showButton" from them.
        sp = getSharedPreferences("apconfig", MODE_PRIVATE);
        // Must run before findView, which shows or hides tv_help2 according to isShowGDPR.
        isEUcountry();
        mBlNetwork = MyApplication.mBlNetwork;

        // setListener attaches handlers to the views bound in findView, so findView has to run
        // first.
        findView();
        setListener();
    }

    /**
     * 判断是否是EU国家
     */
    private void isEUcountry() {
            // Copies the R.array.EU resource into a list and checks the locale's country code
            // against it; for example, a locale with country "DE" sets isShowGDPR only if "DE"
            // appears in that array.
            String[] eu = getResources().getStringArray(R.array.EU);
            List<String> euList = new ArrayList<>();
            for (String s : eu) {
                euList.add(s);
            }
            if (euList.contains(getResources().getConfiguration().locale.getCountry())){
                isShowGDPR = true;
            } else {
                isShowGDPR = false;
            }
    }

    @Override
    protected void onStart() {
        // Posts the 5-second limit on the pre-configuration probe loop; a later onStart posts
        // another limit but does not restart the loop.
        timeout();
        if(mMyThread == null){
            mMyThread = new MyThread();
            mMyThread.start();
        }
        super.onStart();
    }

    /**
     * Clears cycleQIAN 5000 ms after the call, so MyThread stops once its current probeListQIAN
     * call returns; the Handler uses the calling thread's looper, here the main thread.
     */
    public void timeout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cycleQIAN = false;
            }
        }, 5000);
    }

    class MyThread extends Thread {
        @Override
        public void run() {
            // Calls probeListQIAN back to back with no pause; each call blocks in requestDispatch,
            // so the library's reply time sets the pace.
            while(cycleQIAN){
                probeListQIAN();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the permission check on every resume, so the SSID and gateway are refreshed each
        // time the screen returns, for example after the permission dialog closes.
        initView();

    }

    @Override
    protected void onDestroy() {
        // Stops the probe loop so MyThread ends after its current request.
        cycleQIAN = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Pressing back while the progress dialog shows sends cancel_easyconfig; a nonzero cancel
        // code consumes the key and keeps the activity open, while code 0 falls through to the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressbarDialog != null && progressbarDialog.isShowing()) {
                if (Cancel_easyConfig() != 0) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void findView(){
        mApConfig = (RelativeLayout)findViewById(R.id.ap_cofig);
        // Visibility of the AP config entry persists between launches through the "showButton"
        // flag written by the long-press handlers.
        if(sp.getBoolean("showButton", false)){
            mApConfig.setVisibility(View.VISIBLE);
        }else{
            mApConfig.setVisibility(View.GONE);
        }
        mTitle = (TextView)findViewById(R.id.title);
        mFinish = (RelativeLayout)findViewById(R.id.finish);
        mEtWifiSSIDEditText = (EditText)findViewById(R.id.ssid);
        mEtWifiPasswordEditText = (EditText)findViewById(R.id.password);
        mShowPassword = (CheckBox)findViewById(R.id.pass_show);
        mBtnEasyConfig = (Button)findViewById(R.id.btn_start);
        tv_help = findViewById(R.id.tv_help);
        tv_help2 = findViewById(R.id.tv_help2);
        // The extra help link is shown only for locales whose country is in the EU array.
        if (isShowGDPR) {
            tv_help2.setVisibility(View.VISIBLE);
        } else {
            tv_help2.setVisibility(View.GONE);
        }

    }

    public void initView(){
        // Both checks are taken up front but are consulted only on API 23 and above.
        int accessFineLocationPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permissions are checked at runtime only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (accessFineLocationPermission == PackageManager.PERMISSION_GRANTED && accessCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                InitNet();
            } else {
                // If either permission is missing, a dialog asks first: Yes requests both with
                // code 9528, which onRequestPermissionsResult matches, and Cancel only shows a
                // toast and leaves the SSID field unfilled.
                AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
                mDialog.setTitle(getString(R.string.apply_for_permission));
                mDialog.setMessage(getString(R.string.apply_for_permission2));
                mDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(ConfigDeviceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 9528);
                    }
                });
                mDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(mContext, getString(R.string.not_authorized), Toast.LENGTH_SHORT).show();
                    }
                });
                mDialog.show();
            }
        } else {
            InitNet();
        }
    }

    private void InitNet() {
        // Prefills the SSID field with the current Wi-Fi name, starts a scan and stores the
        // gateway address that easyConfig later sends as "dst".
        NetworkUtil mNetworkUtil = new NetworkUtil(mContext);
        String ssid = mNetworkUtil.getWIFISSID();
        mNetworkUtil.startScan();
        mEtWifiSSIDEditText.setText(ssid);
        // Adds the underline flag to the help link's paint so it looks like a link.
        tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.gateway = mNetworkUtil.getGateWay();
    }

    /**
     * Runs on the worker thread started by the start button, because requestDispatch blocks and
     * the request asks for a 60-second timeout. appKey is the Wi-Fi password, and version goes
     * into "broadlinkv2"; the button passes 1.
     */
    public void easyConfig(String ssid, String appKey, String gateWay,int version){
        JsonObject dataJsonObject = new JsonObject();
        dataJsonObject.addProperty(api_id, 10000);
        dataJsonObject.addProperty(command, "easyconfig");
        dataJsonObject.addProperty("ssid", ssid);
        dataJsonObject.addProperty("password", appKey);
        dataJsonObject.addProperty("broadlinkv2", version);
        dataJsonObject.addProperty("timeout", 60);
        dataJsonObject.addProperty("dst", gateWay);
        String jsonString = dataJsonObject.toString();
        String backJsonString  = mBlNetwork.requestDispatch(jsonString);//阻塞
        // The reply must be a JSON object holding code and msg; Gson's get returns null for a
        // missing field, and the getAs calls then throw.
        JsonObject backObject = new JsonParser().parse(backJsonString).getAsJsonObject();
        int code = backObject.get(CODE).getAsInt();
        String msg = backObject.get(MSG).getAsString();
        // A user cancel takes precedence over the reply code; the cancel path has already
        // dismissed the dialog.
        if(isByUesrCancle){
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext,R.string.unconfigure,Toast.LENGTH_SHORT).show();
                }
            });
        }else if (code == 0) {
            myHandler.sendEmptyMessage(258);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext,R.string.toast_probe_to_show_new_device,Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // For any other code, polling runs on this worker thread while a main-thread task
            // posted for 15000 ms later ends the loop, dismisses the dialog and decides the
            // outcome.
            handler2.postDelayed(new Runnable() {

                @Override
                public void run() {
                    cycle = false;
                    myHandler.sendEmptyMessage(258);
                    // If polling saw no devices at all, the attempt is reported as failed.
                    if(allProbeList.isEmpty()){
                        Log.e("doing666","1");
                        Toast.makeText(mContext,getString(R.string.config_device_add_fail),Toast.LENGTH_SHORT).show();
                    }else{
                        // A device counts as new when its key matches no key in the snapshot. For
                        // example, with snapshot keys {A,B} and polled keys {A,C}, C has no match,
                        // so success is shown, the snapshot becomes {A,C}, and clearing
                        // allProbeList also ends the outer loop.
                        int isNew = 0;
                        for(int i=0 ; i<allProbeList.size() ; i++){
                            DeviceInfo deviceInfo = allProbeList.get(i);
                            boolean judgement = true;
                            for(int j=0 ; j<allProbeListQIAN.size() ; j++){
                                if(deviceInfo.getKey().equals(allProbeListQIAN.get(j).getKey())){
                                    judgement = false;
                                }
                            }
                            if(judgement){
                                Log.e("doing666","2");
                                Toast.makeText(mContext,R.string.toast_probe_to_show_new_device,Toast.LENGTH_SHORT).show();
                                allProbeListQIAN.clear();
                                allProbeListQIAN.addAll(allProbeList);
                                allProbeList.clear();
                                isNew = 1;
                            }
                        }
                        // isNew stays 0 when every polled key was already in the snapshot.
                        if(isNew == 0){
                            Log.e("doing666","3");
                            Toast.makeText(mContext,getString(R.string.config_device_add_fail),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, 15000);
            // Set just before the loop, so a false value left by a previous attempt's delayed
            // check does not skip polling.
            cycle = true;
            // Each probeList call blocks in requestDispatch; the loop exits only after the delayed
            // task clears cycle.
            while(cycle){
                probeList();
            }
        }
    }

    /**
     * Sends a blocking cancel request and returns the reply's code, which callers treat as success
     * when it is 0. Message 258 is sent before parsing, so the dialog closes even if the reply is
     * not valid JSON. When this runs from the dismiss listener, that 258 finds the dialog already
     * hidden and does not dismiss it again.
     */
    public Integer Cancel_easyConfig(){
        JsonObject dataJsonObject = new JsonObject();
        dataJsonObject.addProperty(api_id, 10001);
        dataJsonObject.addProperty(command, "cancel_easyconfig");
        String jsonString = dataJsonObject.toString();
        String backJsonString  = mBlNetwork.requestDispatch(jsonString);//阻塞
        myHandler.sendEmptyMessage(258);
        JsonObject backObject = new JsonParser().parse(backJsonString).getAsJsonObject();
        int code = backObject.get(CODE).getAsInt();
        String msg = backObject.get(MSG).getAsString();
        return code;
    }


    public void setListener(){
        // Opens the AP configuration screen and closes this one.
        mApConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigDeviceActivity.this,APConfigActivity.class));
                finish();
            }
        });
        // Long-pressing the title saves the flag and reveals the AP config entry; long-pressing
        // the entry clears the flag and hides it again.
        mTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("showButton", true);
                editor.commit();
                mApConfig.setVisibility(View.VISIBLE);
                return true;
            }
        });
        mApConfig.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("showButton", false);
                editor.commit();
                mApConfig.setVisibility(View.GONE);
                return true;
            }
        });
        // Finish first cancels a running configuration; a nonzero cancel code keeps the screen
        // open.
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressbarDialog != null && progressbarDialog.isShowing()) {
                    if (Cancel_easyConfig() != 0) {
                        return;
                    }
                }
                finish();
            }
        });
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mEtWifiPasswordEditText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    //edittext移动光标到末尾
                    mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
                } else {
                    // Plain text class combined with the password variation masks the characters
                    // again.
                    mEtWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
                }
            }
        });

        mBtnEasyConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the cancel flag for a fresh attempt and stops the pre-configuration probe
                // loop, so the snapshot is frozen before any device is configured.
                isByUesrCancle = false;
                cycleQIAN = false;
                // A second tap while the dialog is showing is ignored.
                if(progressbarDialog != null && progressbarDialog.isShowing()){
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The field values are read on the worker thread when the attempt starts.
                        String ssid = mEtWifiSSIDEditText.getText().toString();
                        String password = mEtWifiPasswordEditText.getText().toString();
                        System.out.println("gateway by jdoe:" + gateway);
                        easyConfig(ssid,password,gateway,1);

                    }
                }).start();
                // Message 257 shows the progress dialog on the main thread while the worker blocks
                // in easyConfig.
                myHandler.sendEmptyMessage(257);
            }
        });
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a one-button dialog with the configuration help text.
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.config_device_check))
                        .setMessage(getString(R.string.config_device_help_info))
                        .setPositiveButton(getString(R.string.yes) , null)
                        .create().show();
            }
        });
        // Shows a one-button dialog with the extra help text that only EU locales see.
        tv_help2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigDeviceActivity.this)
                        .setTitle(getString(R.string.config_device_check3))
                        .setMessage(getString(R.string.config_device_gdpr_info))
                        .setPositiveButton(getString(R.string.yes),null)
                        .create().show();
            }
        });
    }

    /**
     * Polls the device list and merges it into allProbeList by MAC. An entry with a matching MAC
     * takes the polled key, name, password, lock, id and subdevice, and an unseen MAC is appended.
     * A nonzero code gives an empty list, which leaves allProbeList unchanged.
     */
    public void  probeList(){
        Log.e("doing","doing2");
        JsonObject dataJsonObject = new JsonObject();
        dataJsonObject.addProperty(api_id, 11);
        dataJsonObject.addProperty(command, "probe_list");
        String jsonString = dataJsonObject.toString();
        String backJsonString  = mBlNetwork.requestDispatch(jsonString);//阻塞
        JsonObject backObject = new JsonParser().parse(backJsonString).getAsJsonObject();
        int code = backObject.get(CODE).getAsInt();
        String msg = backObject.get(MSG).getAsString();
        JsonArray listArray = code == 0 ? backObject.get("list").getAsJsonArray() : new JsonArray();
        ArrayList<DeviceInfo> backList = gson.fromJson(listArray, new TypeToken<ArrayList<DeviceInfo>>(){}.getType());
        // On the first poll the whole reply is copied in, so the loop below finds every MAC and
        // only refreshes fields.
        if(allProbeList.size() == 0){
            allProbeList.addAll(backList);
        }
        for(int i=0 ; i<backList.size() ; i++){
            DeviceInfo deviceInfo = backList.get(i);
            boolean judgement = true;
            for(int j=0 ; j<allProbeList.size() ; j++){
                if(deviceInfo.getMac().equals(allProbeList.get(j).getMac())){
                    //因为 mac 相同  判断是否进行过修改
                    allProbeList.get(j).setKey(deviceInfo.getKey());
                    allProbeList.get(j).setName(deviceInfo.getName());
                    allProbeList.get(j).setPassword(deviceInfo.getPassword());
                    allProbeList.get(j).setLock(deviceInfo.getLock());
                    allProbeList.get(j).setId(deviceInfo.getId());
                    allProbeList.get(j).setSubdevice(deviceInfo.getSubdevice());
                    judgement = false;
                }
            }
            if(judgement){
                allProbeList.add(deviceInfo);
            }
        }
    }

    /**
     * Runs the same probe as probeList, but only appends unseen MACs and never updates existing
     * entries; an empty snapshot takes the whole reply. For example, with snapshot MACs {m1} and
     * reply {m1,m2}, only m2 is appended.
     */
    public void  probeListQIAN(){
        Log.e("doing","doing");
        JsonObject dataJsonObject = new JsonObject();
        dataJsonObject.addProperty(api_id, 11);
        dataJsonObject.addProperty(command, "probe_list");
        String jsonString = dataJsonObject.toString();
        String backJsonString  = mBlNetwork.requestDispatch(jsonString);//阻塞
        JsonObject backObject = new JsonParser().parse(backJsonString).getAsJsonObject();
        int code = backObject.get(CODE).getAsInt();
        String msg = backObject.get(MSG).getAsString();
        JsonArray listArray = code == 0 ? backObject.get("list").getAsJsonArray() : new JsonArray();
        ArrayList<DeviceInfo> backList = gson.fromJson(listArray, new TypeToken<ArrayList<DeviceInfo>>(){}.getType());
        if(allProbeListQIAN.size() == 0){
            allProbeListQIAN.addAll(backList);
        }else{
            for(int i=0 ; i<backList.size() ; i++){
                DeviceInfo deviceInfo = backList.get(i);
                boolean judgement = true;
                for(int j=0 ; j<allProbeListQIAN.size() ; j++){
                    if(deviceInfo.getMac().equals(allProbeListQIAN.get(j).getMac())){
                        judgement = false;
                    }
                }
                if(judgement){
                    allProbeListQIAN.add(deviceInfo);
                }
            }
        }
    }

    /**
     * Created on the main thread when the activity is built; worker threads send 257 to open the
     * dialog and 258 to close it.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257://开始
                    Toast.makeText(mContext,getString(R.string.config_device_add_waiting) , Toast.LENGTH_SHORT).show();
                    creatDialog(getString(R.string.loading_dialog_with_cancle));
                    // Every dismissal, including the one triggered by message 258, sends
                    // cancel_easyconfig.
                    progressbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Cancel_easyConfig();
                        }
                    });
                    progressbarDialog.show();
                    mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
                    mBtnEasyConfig.setText(getString(R.string.start_cancel));
                    break;
                case 258://结束
                    // progressbarDialog is assigned only in case 257, so this case relies on a
                    // dialog having been created before.
                    if(progressbarDialog.isShowing())
                        progressbarDialog.dismiss();
                    // Puts the button text back to start once the attempt ends.
                    mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
                    mBtnEasyConfig.setText(getString(R.string.start));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Builds a new non-cancelable dialog on each call and replaces progressbarDialog. Its cancel
     * text marks the attempt as cancelled by the user, sends cancel_easyconfig and dismisses the
     * dialog.
     */
    public void creatDialog(String textinfo){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.loading_dialog_with_cancle, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        TextView mTvCancle = (TextView) v.findViewById(R.id.cancle);
        mTvCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isByUesrCancle = true;
                Cancel_easyConfig();
                progressbarDialog.dismiss();
            }
        });
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(textinfo);
        progressbarDialog = new Dialog(mContext, R.style.loading_dialog);
        progressbarDialog.setCancelable(false);// 不可以用返回键取消
        // Only the inner dialog_view layout becomes the dialog's content, not the inflated root
        // view.
        progressbarDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only request 9528 from initView, and checks only the first result, which is
        // ACCESS_FINE_LOCATION in the requested order.
        if (requestCode != 9528) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mContext, getString(R.string.not_authorized), Toast.LENGTH_SHORT).show();
        } else {
            InitNet();
        }
    }
}
