/*
 * Runs a Wi-Fi book transfer screen. It shows the current network name and, when a local IP is
 * available, an http address on WifiConfig's port, and starts WifiServer. Each
 * WIFI_TRANSFER_FILE_KEY event reports an imported book with a toast and marks that the shelf
 * changed. Leaving while the server runs needs confirmation. On destroy the server is stopped, and
 * if anything was imported a refresh_shelf_book holder is sent through EventBus.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.wifi.WifiConfig;
import com.nornenix.ebook.app.wifi.WifiServer;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Wifi传书页面
 */
public class WifiBookActivity extends BaseActivity implements View.OnClickListener{

    private TextView nameText;
    private TextView stateText;
    private TextView addressText;

    /**
     * Set by the first transfer event and read in onDestroy to decide whether to send the shelf
     * refresh.
     */
    private boolean fileImported;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_book);

        initViews();

        showWifiInfo();
    }

    private void initViews(){
        initTopBarOnlyTitle(R.id.wifi_book_actionbar,R.string.main_edit_wifi_import_book_txt);
        //网络名称
        nameText = findViewById(R.id.wifi_book_name_txt);
        //网络状态
        stateText = findViewById(R.id.wifi_book_state_txt);
        //链接地址
        addressText = findViewById(R.id.wifi_book_connection_address_txt);
        // Selected state is set on the address text.
        addressText.setSelected(true);
        addressText.setOnClickListener(this);
    }

    private void showWifiInfo(){
        String wifiName = ResourceUtils.getWifiName(this);
        if (!TextUtils.isEmpty(wifiName)){
            // Removes every double quote from the name, so "HomeNet" with quotes is shown as
            // HomeNet.
            String name = wifiName.replace("\"", "");
            nameText.setText(ResourceUtils.formatString(this,(R.string.wifi_import_book_connection_wifi_name_txt),name));
            nameText.setVisibility(View.VISIBLE);
        }else {
            nameText.setVisibility(View.INVISIBLE);
        }
        String localIp = ResourceUtils.getLocalIp(this);
        if (!TextUtils.isEmpty(localIp)){
            stateText.setText(ResourceUtils.getString(this,R.string.wifi_import_book_open_wifi_txt));
            addressText.setText("http://"+localIp+":"+ WifiConfig.getPort());
            WifiServer.start();
        }else {
            stateText.setText(ResourceUtils.getString(this,R.string.wifi_import_book_no_open_wifi_txt));
            // Without a local IP the transfer section is hidden and WifiServer is not started.
            findViewById(R.id.wifi_transmit_book_layout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {
        String eventTag = valueHolder.getName();
        if ("WIFI_TRANSFER_FILE_KEY".equals(eventTag)){
            try {
                // Set before the cast, so a malformed event still triggers the shelf refresh on
                // destroy.
                fileImported = true;
                String bookName = (String)valueHolder.getValue();
                // An empty or null book name sets the flag but shows no toast.
                if (!TextUtils.isEmpty(bookName)){
                    ToastUtils2.showText(this,bookName+ ResourceUtils.getString(this,(R.string.add_bookshlef_txt)));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public void onBackPressed() {
        // While the server is running, back opens a confirmation dialog instead of closing.
        // Confirming calls finish, and onDestroy then stops the server.
        if (WifiServer.isRunning){
            TipsDialog dialog = new TipsDialog(this);
            dialog.setMessage(ResourceUtils.getString(this,R.string.wifi_import_book_activity_finish_txt));
            dialog.setOkListener(new TipsDialog.OkListener() {
                @Override
                public void onOk() {
                    finish();
                }
            });
            dialog.setCancelListener(null);
            // Touching outside does not close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on every destroy, including when the server was never started because there was
        // no local IP.
        WifiServer.stop();
        if (fileImported){
            ValueHolder holder = new ValueHolder();
            holder.setName("refresh_shelf_book");
            // The holder carries only the refresh_shelf_book name and no value, and is sent only
            // if at least one transfer event arrived.
            EventBus.getDefault().post(holder);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId){
            case R.id.wifi_book_connection_address_txt:
                break;
        }
    }
}
