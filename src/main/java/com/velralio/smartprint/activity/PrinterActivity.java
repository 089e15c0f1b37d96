/*
 * Lists the registered devices in one of three modes, chosen by the launching intent's action:
 * home printer (the "device" table), preview printer (the "preview_device" table) or scanner (the
 * "device" list, marked by the stored scanner IP). Tapping a row marks it as chosen and saves the
 * choice to that mode's table, settings object or scan preferences. In home mode a long-press
 * offers deletion, which also removes the connection record and promotes another device to
 * default. The search button opens a list of registration screens, and their results come back
 * through onActivityResult to be saved. The lists infos and adapterList are always rebuilt
 * together, so a row position indexes both.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.dialog.SelectionDialog;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.easyconnection.ConnectionInfo;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity is to manage the devices <br>
 */
public class PrinterActivity extends BaseActivity {

    private final static Logger logger = LoggerFactory.getLogger(PrinterActivity.class);
    /**
     * Request code shared by every registration screen launched from the search dialog, so
     * onActivityResult treats NFC, QR and IP/Bonjour results the same way.
     */
    private static final int REQUEST_EASY_CONNECT = 12;
    private ListView mListView;
    private BaseAdapter mAdapter;
    /**
     * One display holder per row, built in the same order as infos so that index i in each list
     * describes the same device.
     */
    private ArrayList<PrinterViewHolder> adapterList;
    /**
     * Shared between the item click handler and getView, which both overwrite it, so it holds only
     * the most recently touched row.
     */
    private PrinterViewHolder viewHolder;
    private ArrayList<DeviceInfo> infos;
    /**
     * Reused for both the registration launch and the detail-screen launch.
     */
    private Intent intent;
    private Button searchBtn;
    private LinearLayout printerListBottom;
    private PrintPreviewSetting previewSetting;
    private HomeSetting homeSetting;
    private TextView title;

    /**
     * True only when the launch extra "fromActivity" equals "SettingActivity", ignoring case; the
     * activity then stays open after a choice instead of finishing.
     */
    private boolean fromSettingFlag;
    /**
     * Mode switch: 1 is home, 2 is preview, 3 is scanner. initView sets it from the intent action,
     * and every click, long-press and rebuild branches on it.
     */
    private int previewFlag = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_list_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        // With no intent the flag keeps its default of false, so a choice closes the screen.
        if (getIntent() != null) {
            String fromActivity = getIntent().getStringExtra("fromActivity");
            if ("SettingActivity".equalsIgnoreCase(fromActivity)) {
                fromSettingFlag = true;
            } else {
                fromSettingFlag = false;
            }
        }

        // Must run after setContentView, because initView looks up its views in that layout.
        initView();

        logger.trace("onCreate(Bundle) - end");
    }

    /**
     * Initialize view with data <br>
     */
    private void initView() {
        logger.trace("initView() - start");

        title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.PRINTERS_BTN_PRINTERS);

        previewSetting = new PrintPreviewSetting();
        homeSetting = new HomeSetting();

        printerListBottom = (LinearLayout) findViewById(R.id.printer_list_bottom);
        mListView = (ListView) findViewById(R.id.printer_list_list_view);
        // Set empty view
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logger.trace("$OnItemClickListener.onItemClick(AdapterView<?>, View, int, long) - start");

                //Update ui
                for (PrinterViewHolder holder : adapterList) {
                    holder.imageId = R.drawable.setting_unchoiced_icon;
                }

                viewHolder = adapterList.get(position);
                // Because the loop above has just reset every holder to unchosen, this ternary
                // always picks the chosen icon for the tapped row.
                viewHolder.imageId = (viewHolder.imageId == R.drawable.setting_choiced_icon) ? R.drawable.setting_unchoiced_icon
                        : R.drawable.setting_choiced_icon;
                mAdapter.notifyDataSetChanged();

                // Same position as adapterList, because both lists are built in one loop.
                DeviceInfo info = infos.get(position);
                // Scanner mode stores the choice only in the scan preferences and leaves both
                // device tables untouched.
                if (previewFlag == 3) {
                    SharedPreferences sharedPreferencesTemp = getSharedPreferences("scanPrefsTemp", MODE_PRIVATE);
                    ScanUtil.setDefaultScanner(sharedPreferencesTemp, info);
                } else if (previewFlag == 2) {
                    DeviceInfo.updateDeviceInfo(info, 1, "preview_device");
                    previewSetting.setPrinter(info.name);
                } else {
                    DeviceInfo.updateDeviceInfo(info, 1, "device");
                    homeSetting.setPrinter(info.name);
                    // While no preview printer is set, a home choice is also copied into the
                    // preview table with select state 1. The preview settings object is not
                    // updated here; createAdapterInfo writes it when the preview list is next
                    // built.
                    if ("".equals(previewSetting.getPrinter()))
                        DeviceInfo.updateDeviceInfo(info, 1, "preview_device");
                }

                // When opened from settings the list stays visible so the new mark can be seen;
                // any other caller treats the tap as a final pick.
                if (!fromSettingFlag) {
                    finish();
                }
                logger.trace("$OnItemClickListener.onItemClick(AdapterView<?>, View, int, long) - end");
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                logger.trace("$OnItemLongClickListener.onItemLongClick(AdapterView<?>, View, int, long) - start");

                // Deletion is offered only in home mode. Returning false in the other modes leaves
                // the long-press unconsumed.
                if (previewFlag == 1) {
                    createDialog(infos.get(pos));
                }
                logger.trace("$OnItemLongClickListener.onItemLongClick(AdapterView<?>, View, int, long) - end");
                return previewFlag == 1;
            }
        });

        // The action decides which table is loaded and how clicks are handled for the rest of this
        // activity's life.
        String action = getIntent().getAction();
        if ("com.velralio.smartprint.setting.scanner".equals(action)) {
            previewFlag = 3;
            createScanAdapterInfo();
        } else if ("com.velralio.smartprint.setting.printer".equals(action)) {
            //Preview tab
            previewFlag = 2;
            createAdapterInfo("preview_device");

        } else {
            //Home tab
            previewFlag = 1;
            createAdapterInfo("device");
        }
        // Created after the lists are filled, because getCount reads adapterList straight away.
        mAdapter = new IpSearchAdapter();
        mListView.setAdapter(mAdapter);
        // A cache colour hint of 0 (transparent) stops the list from painting a solid fill behind
        // rows while it scrolls, so the screen background stays visible.
        mListView.setCacheColorHint(0);
        searchBtn = (Button) findViewById(R.id.printer_list_bottom_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.trace("$OnClickListener.onClick(View) - start");
                SelectionDialog selectionDialog = new SelectionDialog(PrinterActivity.this);
                selectionDialog.setTitle(getString(R.string.register_device));

                // The label list keeps the display order and the map turns a label back into its
                // intent. The dialog's which index points into the list, so the two must be filled
                // in step.
                final ArrayList<String> addDeviceMethods = new ArrayList<String>();
                final Map<String, Intent> intentMap = new HashMap<String, Intent>();

                // NFC and QR entries appear only when the language is not Japanese and the
                // hardware feature exists; the IP/Bonjour entry is always added, last. For
                // example, a non-Japanese device with NFC and a camera shows three items, and
                // which = 2 opens PrinterSearchActivity.
                if (!LocaleUtil.isLanguageJapanese()) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                        String key = getString(R.string.register_device_nfc_tag);
                        addDeviceMethods.add(key);
                        intentMap.put(key, new Intent(PrinterActivity.this, NfcReadActivity.class));
                    }

                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        String key = getString(R.string.register_device_qr);
                        addDeviceMethods.add(key);
                        intentMap.put(key, new Intent(PrinterActivity.this, QRReadActivity.class));
                    }
                }

                String key = getString(R.string.register_device_iphost_bonjour);
                addDeviceMethods.add(key);
                intentMap.put(key, new Intent(PrinterActivity.this, PrinterSearchActivity.class));

                String[] items = addDeviceMethods.toArray(new String[addDeviceMethods.size()]);
                selectionDialog.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedMethod = addDeviceMethods.get(which);
                        intent = intentMap.get(selectedMethod);
                        // Any result comes back to onActivityResult, and onResume then rebuilds
                        // the list.
                        startActivityForResult(intent, REQUEST_EASY_CONNECT);
                    }
                });
                selectionDialog.show();
                logger.trace("$OnClickListener.onClick(View) - end");
            }
        });
        logger.trace("initView() - end");
    }

    /**
     * Create dialog to confirm delete device <br>
     */
    private void createDialog(final DeviceInfo info) {
        // Builds a confirm dialog. Only OK deletes anything; Cancel just closes the dialog.
        logger.trace("createDialog(DeviceInfo) - start");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

                dialog.dismiss();

                // The device is removed from both tables, and its saved connection record is then
                // removed by IP and SSID.
                DeviceInfo.deleteDeviceInfo(info);
                DeviceInfo.deleteDeviceInfo(info, "preview_device");
                //delete connectioninfo
                ConnectionDB db = new ConnectionDB(PrinterActivity.this);
                db.delete(info.ip, info.ssid);

                //If delete the home, set another device as home
                DeviceInfo device = DeviceInfo.loadDefaultDevice("device");
                // Both defaults are read after the deletion, so either is null when the deleted
                // device was the one selected in that table.
                DeviceInfo preDevice = DeviceInfo.loadDefaultDevice("preview_device");
                List<DeviceInfo> deviceInfos = DeviceInfo.loadDeviceInfos("device");
                // If the home table lost its default but still has devices, the first remaining
                // one is promoted with select state 1.
                if (device == null && deviceInfos.size() > 0) {
                    DeviceInfo deviceInfo = deviceInfos.get(0);
                    DeviceInfo.updateDeviceInfo(deviceInfo, 1);
                }

                //If delete the preview, set another device as preview
                if (preDevice == null) {
                    List<DeviceInfo> previewDeviceInfos = DeviceInfo.loadDeviceInfos("preview_device");
                    if (previewDeviceInfos.size() > 0) {
                        DeviceInfo.updateDeviceInfo(previewDeviceInfos.get(0), 1, "preview_device");
                    }
                }

                SharedPreferences sharedPreferencesTemp = getSharedPreferences("scanPrefsTemp", MODE_PRIVATE);
                String ip = sharedPreferencesTemp.getString("scannerIpAddress", "");
                // If the deleted device's IP was the stored scanner address, the first remaining
                // home device becomes the scanner, or the scanner setting is cleared when none
                // remain. deviceInfos was loaded before the promotion above, and it stays valid
                // here because promotion only changes select state.
                if (info.ip.equals(ip)) {
                    if (deviceInfos.size() > 0) {
                        DeviceInfo deviceInfo = deviceInfos.get(0);
                        ScanUtil.setDefaultScanner(sharedPreferencesTemp, deviceInfo);
                    } else {
                        ScanUtil.clearScanner(sharedPreferencesTemp);
                    }
                }

                // With an empty preview table both settings are blanked. Otherwise each setting
                // takes the default read before promotion, or blank. invilidateView below then
                // writes the selected row's name for the table on screen, so a promoted device is
                // reflected for that table.
                if (!DeviceInfo.hasDataForPreviewDeviceTab()) {
                    previewSetting.setPrinter("");
                    homeSetting.setPrinter("");
                } else {
                    if (device != null) {
                        homeSetting.setPrinter(device.name);
                    } else {
                        homeSetting.setPrinter("");
                    }

                    if (preDevice != null) {
                        previewSetting.setPrinter(preDevice.name);
                    } else {
                        previewSetting.setPrinter("");
                    }
                }

                // Update ui
                invilidateView();
                // The lists were just replaced, so the adapter must be told to redraw from the new
                // adapterList.
                mAdapter.notifyDataSetChanged();
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
            }
        }).setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
                dialog.cancel();
                logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
            }
        }).setMessage(getString(R.string.PRINTERS_SCN_DLG_PROMPT)).show();
        logger.trace("createDialog(DeviceInfo) - end");
    }

    /**
     * Invalidate listView to update ui <br>
     */
    private void invilidateView() {
        // Rebuilds infos and adapterList for the current mode; callers must then call
        // notifyDataSetChanged.
        logger.trace("invilidateView() - start");
        if (previewFlag == 3) {
            createScanAdapterInfo();
        } else if (previewFlag == 2) {
            createAdapterInfo("preview_device");
        } else {
            createAdapterInfo("device");
        }
        logger.trace("invilidateView() - end");
    }

    /**
     * Create initial data for listView <br>
     */
    private void createScanAdapterInfo() {
        // Scanner mode lists the home table and marks a row by comparing its IP with the stored
        // "scannerIpAddress". With no stored value the default is an empty string, which only
        // matches a device with an empty IP.
        logger.trace("createScanAdapterInfo() - start");
        infos = DeviceInfo.loadDeviceInfos("device");
        adapterList = new ArrayList<PrinterViewHolder>();
        int len = infos.size();
        SharedPreferences sharedPreferencesTemp = getSharedPreferences("scanPrefsTemp", MODE_PRIVATE);
        String ip = sharedPreferencesTemp.getString("scannerIpAddress", "");
        if (len > 0) {
            boolean isChoiced = false;
            for (int i = 0; i < len; i++) {
                PrinterViewHolder holder = new PrinterViewHolder();
                DeviceInfo info = infos.get(i);

                // isChoiced limits the mark to the first matching row, so two entries sharing an
                // IP, such as the same host under different SSIDs, show only one mark.
                if (info.ip.equals(ip) && !isChoiced) {
                    holder.imageId = R.drawable.setting_choiced_icon;
                    isChoiced = true;
                } else {
                    holder.imageId = R.drawable.setting_unchoiced_icon;
                }
                holder.title = infos.get(i).name;
                holder.scan_supported = info.scan_supported;
                holder.ip = info.ip;
                // Device-direct entries show their SSID in parentheses after the IP, so two
                // entries with the same IP can be told apart.
                if (info.isDeviceDirect()) {
                    holder.ip += "(" + info.ssid + ")";
                }
                adapterList.add(holder);
            }
        }
        logger.trace("createScanAdapterInfo() - end");
    }

    /**
     * Marks every row whose select state is 1 and writes its name to the settings object for that
     * table. If several rows are selected, all are marked but the last one's name is what the
     * setting keeps.
     */
    private void createAdapterInfo(String table) {
        logger.trace("createAdapterInfo(String) - start");
        infos = DeviceInfo.loadDeviceInfos(table);
        adapterList = new ArrayList<PrinterViewHolder>();
        int len = infos.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                PrinterViewHolder holder = new PrinterViewHolder();
                DeviceInfo info = infos.get(i);

                if (info.selectState == 1) {
                    holder.imageId = R.drawable.setting_choiced_icon;
                    if ("preview_device".equals(table)) {
                        previewSetting.setPrinter(info.name);
                    } else {
                        homeSetting.setPrinter(info.name);
                    }
                } else {
                    holder.imageId = R.drawable.setting_unchoiced_icon;
                }
                holder.title = infos.get(i).name;
                holder.scan_supported = info.scan_supported;
                holder.ip = info.ip;
                if (info.isDeviceDirect()) {
                    holder.ip += "(" + info.ssid + ")";
                }
                adapterList.add(holder);
            }
        }
        logger.trace("createAdapterInfo(String) - end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        logger.trace("onNewIntent(Intent) - start");
        super.onNewIntent(intent);
        // Always reloads the home table, whatever the mode, without the SSID suffix and without
        // touching the settings. The passed intent is not stored, so getIntent and previewFlag
        // keep the original mode, and the onResume that follows rebuilds the list for that mode.
        infos = DeviceInfo.loadDeviceInfos("device");
        adapterList = new ArrayList<PrinterViewHolder>();
        for (int i = 0; i < infos.size(); i++) {
            PrinterViewHolder holder = new PrinterViewHolder();
            DeviceInfo info = infos.get(i);

            if (info.selectState == 1) {
                holder.imageId = R.drawable.setting_choiced_icon;
            } else {
                holder.imageId = R.drawable.setting_unchoiced_icon;
            }
            holder.title = infos.get(i).name;
            holder.scan_supported = info.scan_supported;
            holder.ip = info.ip;
            adapterList.add(holder);
        }
        mAdapter.notifyDataSetChanged();
        logger.trace("onNewIntent(Intent) - end");
    }

    @Override
    protected void onResume() {
        logger.trace("onResume() - start");
        super.onResume();
        // Update ui
        invilidateView();
        mAdapter.notifyDataSetChanged();
        logger.trace("onResume() - end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed registrations are ignored; super is still called in every case.
        if (requestCode == REQUEST_EASY_CONNECT) {
            if (resultCode == RESULT_OK) {
                addDeviceFromEasyConnection(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addDeviceFromEasyConnection(Intent data) {
        ArrayList<DeviceInfo> deviceInfos = (ArrayList<DeviceInfo>) data
                .getSerializableExtra("searchPrinterSuccess");
        for (DeviceInfo deviceInfo : deviceInfos) {
            // When the home table has no data, this device becomes the selected default in both
            // tables, the default scanner and the home printer name.
            if (!DeviceInfo.hasDataForDeviceTab()) {
                // save to home data
                DeviceInfo.saveDeviceInfo(deviceInfo, 1);
                // save to preview data
                DeviceInfo.saveDeviceInfo(deviceInfo, 1, "preview_device");
                ScanUtil.setDefaultScanner(getSharedPreferences("scanPrefsTemp", MODE_PRIVATE), deviceInfo);
                HomeSetting hSetting = new HomeSetting();
                hSetting.setPrinter(deviceInfo.name);
            } else if (!DeviceInfo.hasSameDevice(deviceInfo)) {
                // save to home data
                DeviceInfo.saveDeviceInfo(deviceInfo, 0);
                // if has preview device, store to preview device
                if (DeviceInfo.hasDataForPreviewDeviceTab()) {
                    DeviceInfo.saveDeviceInfo(deviceInfo, 0, "preview_device");
                }
            }
            // The same connection_info extra is read on every pass, so each returned device gets
            // its own record, keyed by that device's IP.
            ConnectionInfo connectionInfo = (ConnectionInfo) data
                    .getSerializableExtra("connection_info");
            if (connectionInfo != null) {
                ConnectionDB connectionDB = new ConnectionDB(this);
                connectionDB.insert(deviceInfo.ip, connectionInfo);
            }
        }
    }

    /**
     * Adapter class to show printer name <br>
     * 
     */
    class IpSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            logger.trace("getCount() - start");
            // The row count comes from adapterList; getItem and getItemId below return fixed
            // placeholders, so row data is always read by position from adapterList and infos.
            int returnint = adapterList.size();

            logger.trace("getCount() - end");
            return returnint;
        }

        @Override
        public Object getItem(int position) {
            logger.trace("getItem(int) - start");

            logger.trace("getItem(int) - end");
            return null;
        }

        @Override
        public long getItemId(int position) {
            logger.trace("getItemId(int) - start");

            logger.trace("getItemId(int) - end");
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            logger.trace("getView(int, View, ViewGroup) - start");
            // Overwrites the shared field, so the click handler and every bind read whichever row
            // was touched last.
            viewHolder = adapterList.get(position);
            // Update ui
            if (convertView == null) {
                // A row layout is inflated only when the list has no recycled view to reuse.
                convertView = getLayoutInflater().inflate(R.layout.printer_list_ip_item, null);
            }
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            ImageView image = (ImageView) convertView.findViewById(R.id.printer_list_choice_icon);
            image.setBackgroundResource(viewHolder.imageId);
            // Show next arrow to be able to click
            ImageView imageArrow = (ImageView) convertView.findViewById(R.id.printer_list_next_arrow);
            // The position is stored in the tag because recycled views are rebound. The arrow
            // click reads the tag to pick the device shown in that row at click time.
            imageArrow.setTag(position);
            imageArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    logger.trace("$OnClickListener.onClick(View) - start");
                    intent = new Intent(PrinterActivity.this, PrinterDetailActivity.class);
                    intent.putExtra("PrinterChoiced",
                            (Serializable) infos.get(((Integer) v.getTag()).intValue()));

                    // Any mode other than home, preview or scanner, reports as preview to the
                    // detail screen.
                    boolean isPreview = previewFlag == 1 ? false : true;
                    intent.putExtra("FromActivity", isPreview);
                    intent.putExtra("FromActivityName", "PrinterActivity");
                    PrinterActivity.this.startActivity(intent);
                    logger.trace("$OnClickListener.onClick(View) - end");
                }
            });
            TextView textView = (TextView) convertView.findViewById(R.id.printer_list_title);
            textView.setText(viewHolder.title);
            TextView ipView = (TextView) convertView.findViewById(R.id.printer_list_ip);
            ipView.setText(viewHolder.ip);

            ImageView imgScanner = (ImageView) convertView.findViewById(R.id.printer_list_scanner);
            if (viewHolder.scan_supported == 1) {
                imgScanner.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a
                // scanner stay aligned.
                imgScanner.setVisibility(View.INVISIBLE);
            }
            logger.trace("getView(int, View, ViewGroup) - end");
            return convertView;
        }
    }

    /**
     * Display data for one row. imageId holds the chosen or unchosen drawable, and ip may carry an
     * SSID suffix for device-direct entries.
     */
    static class PrinterViewHolder {
        int imageId;
        String title;
        int scan_supported;
        String ip;
    }
}
