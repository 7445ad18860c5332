/*
 * Wraps WifiManager, plus ConnectivityManager on API 27 only, to read the current Wi-Fi
 * connection, its SSID and frequency, scan results, and the DHCP gateway. The connection info is
 * refreshed on most calls, while the DHCP info is read once in the constructor.
 */
package com.beldaza.airConditioner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class NetworkUtil {
    private DhcpInfo dhcpInfo;			// 用于获取dhcp服务端分配的ip地址
    private WifiManager mWifiManager;	// wifi管理类
    private ConnectivityManager connManager;
    private WifiInfo mWifiInfo;			// 热点的状态，配置信息

    public NetworkUtil(Context context){
        // 取得WifiManager对象
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // connManager is set only on API 27, and getWIFISSID reads it only on that same version.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1){
            connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        
        // 取得WifiInfo对象
        mWifiInfo =  mWifiManager.getConnectionInfo();
        // getGateWay reports this snapshot, so a later change of network is not seen until a new
        // instance is made.
        dhcpInfo = mWifiManager.getDhcpInfo();
    }

    public void startScan(){
        mWifiManager.startScan();
        mWifiInfo =  mWifiManager.getConnectionInfo();
    }

    /**
     * 获取当前连接WIFI的频率
     * @return 返回频率
     */
    public int getWiFiFrequency(){
        mWifiInfo =  mWifiManager.getConnectionInfo();
        return mWifiInfo.getFrequency();
    }
    /**
     * 判断Wi-Fi热点是否打开
     * @return 打开：true；关闭：false；
     */
    public boolean isWiFiOpen(){
        boolean ret = false;
        // Returns true only when Wi-Fi is enabled; any other state gives false.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.getWifiState();
        } else {
            ret = true;
        }
        return ret;
    }

    //取得wifi的SSID
    public String getWIFISSID(){
    	if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1){
    		NetworkInfo net_info = connManager.getActiveNetworkInfo();
    	    // Falls back to "unknown id" when there is no connected network or it has no extra
    	    // info.
    	    return (net_info != null && net_info.isConnected() && net_info.getExtraInfo() != null) ? net_info.getExtraInfo().replace("\"","") : "unknown id";
    	}else{
    		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    	    // From KitKat on, getSSID wraps the name in quotes, which are removed here; older
    	    // versions return it as is.
    	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? wifiInfo.getSSID() : wifiInfo.getSSID().replace("\"","");
    	}
       
    }

    /**
     * 获取扫描周围wifi信息
     * @return 返回结果
     */
    public List<ScanResult> getScanResult(){
        mWifiManager.startScan();
        // startScan does not wait for the scan, so the results returned here may come from an
        // earlier scan.
        return mWifiManager.getScanResults();
    }
    private String intToIp(int i) {
        // DhcpInfo stores the address low byte first: 0x0101A8C0 gives 192.168.1.1.
        return (i & 0xFF ) + "." +      ((i >> 8 ) & 0xFF) + "." +   ((i >> 16 ) & 0xFF ) + "." +   ( i >> 24 & 0xFF) ;
    }

    /**
     * 获取网关的ip地址
     */
    public String getGateWay(){
        String address = intToIp(dhcpInfo.gateway);
        return address;
    }



}
