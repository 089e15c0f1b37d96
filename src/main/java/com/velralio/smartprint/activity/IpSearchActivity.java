/*
 * Shows the printers passed in the launching intent's "searchPrinterSuccess" extra as a list and
 * lets the user toggle each row's chosen icon. When the bottom button is pressed, every chosen
 * printer is stored through DeviceInfo and the activity returns RESULT_OK. createAdapterInfo
 * builds one PrinterViewHolder per DeviceInfo at the same index, so adapterList and infos stay
 * position-aligned and the handlers can index both with one position. Tapping a row's arrow opens
 * PrinterDetailActivity for that position, and onActivityResult writes the returned DeviceInfo
 * back into infos at the reported "PrinterNo".
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.easyconnection.ConnectionDB;
import com.velralio.smartprint.easyconnection.ConnectionInfo;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.scan.ScanUtil;
import com.velralio.smartprint.setting.HomeSetting;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpSearchActivity extends BaseActivity {

    private Intent intent;
    private ListView mListView;
    private Button PrintersBtn;
    private TextView mTitle;
    private BaseAdapter mAdapter;
    /**
     * Display state for each row, built in createAdapterInfo; index i describes infos.get(i), and
     * imageId doubles as the selection flag read by the bottom button.
     */
    private ArrayList<PrinterViewHolder> adapterList;
    /**
     * Request code passed to startActivityForResult when a row's arrow opens
     * PrinterDetailActivity.
     */
    public static final int PRINTERDETAIL_RESULT = 1;
    /**
     * Scratch reference reassigned by every row click and every getView call; it keeps no lasting
     * state between them.
     */
    private PrinterViewHolder viewHolder;
    /**
     * Printers from the launching intent; onActivityResult replaces entries by position, and these
     * objects are what the bottom button saves.
     */
    private ArrayList<DeviceInfo> infos;
    private DeviceInfo deviceInfo;

    private static final Logger logger = LoggerFactory.getLogger(IpSearchActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.trace("onCreate(Bundle) - start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_search_layout);

        // Puts the title_text_view_webpage layout in the window title area, which holds the
        // title_view that init fills in.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);

        // The launching intent must carry extras, since init reads "searchType" and
        // createAdapterInfo reads "searchPrinterSuccess" from them.
        init();
        logger.trace("onCreate(Bundle) - end");
    }

    private void init() {

        logger.trace("init() - start");
        mTitle = (TextView) findViewById(R.id.title_view);
        // search type 1 means the printers were found by Bonjour
        if (getIntent().getExtras().getInt("searchType") == 1) {
            mTitle.setText(R.string.SEARCH_SCN_BTN_BONJOUR);
        }
        else {
            mTitle.setText(R.string.TXT_IP_SEARCH);
        }
        // Runs before the adapter is attached, because getCount and getView read adapterList.
        createAdapterInfo();
        mListView = (ListView)findViewById(R.id.ip_search_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            logger.trace("$OnItemClickListener.onItemClick(AdapterView<?>, View, int, long) - start");
            viewHolder = adapterList.get(position);
            // Flips the row between the chosen and unchosen icons; since every row starts chosen,
            // the first tap on a row deselects it.
            viewHolder.imageId = viewHolder.imageId == R.drawable.printer_choiced_icon ?
                    R.drawable.printer_unchoiced_icon : R.drawable.printer_choiced_icon;
            // Redraws the rows so getView applies the new imageId.
            mAdapter.notifyDataSetChanged();
            logger.trace("$OnItemClickListener.onItemClick(AdapterView<?>, View, int, long) - end");
            }
        });
        mAdapter = new IpSearchAdapter();
        mListView.setAdapter(mAdapter);

        PrintersBtn = (Button) findViewById(R.id.ip_search_bottom_printer_btn);
        PrintersBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.trace("$OnClickListener.onClick(View) - start");

                // Each row still showing the chosen icon has the DeviceInfo at the same index
                // saved; if no row is chosen, nothing is saved but RESULT_OK is still returned.
                for (int i = 0; i < adapterList.size(); i++) {
                    if (adapterList.get(i).imageId == R.drawable.printer_choiced_icon) {
                        deviceInfo = infos.get(i);

                        // With no stored device data, the printer is saved with 1, saved again as
                        // "preview_device", set as default scanner in the scanPrefsTemp
                        // preferences, and its name is handed to a new HomeSetting.
                        if (!DeviceInfo.hasDataForDeviceTab()) {
                            DeviceInfo.saveDeviceInfo(deviceInfo, 1);

                            DeviceInfo.saveDeviceInfo(deviceInfo,
                                    1, "preview_device");

                            //save as default scanner
                            SharedPreferences scanPrefsTemp =
                                    getSharedPreferences("scanPrefsTemp", Context.MODE_PRIVATE);

                            ScanUtil.setDefaultScanner(scanPrefsTemp, deviceInfo);

                            HomeSetting hSetting = new HomeSetting();
                            hSetting.setPrinter(deviceInfo.name);
                        }
                        else {
                            // With stored data, the printer is saved only when hasSameDevice
                            // reports it is not already stored, and the preview entry is replaced
                            // only when one exists.
                            if (!DeviceInfo.hasSameDevice(deviceInfo)) {
                                DeviceInfo.saveDeviceInfo(deviceInfo, 0);

                                // if there is the Preview Printer, change Preview Printer too.
                                if (DeviceInfo.hasDataForPreviewDeviceTab()) {
                                    DeviceInfo.saveDeviceInfo(deviceInfo,
                                            0, "preview_device");
                                }
                            }
                        }

                        // save connection info in database
                        ConnectionInfo connectionInfo = (ConnectionInfo) getIntent().getSerializableExtra("connection_info");
                        // Connection info is stored only when the launching intent supplied it,
                        // keyed by the chosen printer's ip and written once per chosen row.
                        if (connectionInfo != null) {
                            ConnectionDB connectionDB = new ConnectionDB(IpSearchActivity.this);
                            connectionDB.insert(deviceInfo.ip, connectionInfo);
                        }
                    }
                }
                setResult(RESULT_OK);
                finish();
                logger.trace("$OnClickListener.onClick(View) - end");
            }
        });
        logger.trace("init() - end");
    }

    private void createAdapterInfo() {
        logger.trace("createAdapterInfo() - start");

        // The extra must be an ArrayList of DeviceInfo; the loop below reads its size directly.
        infos = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra("searchPrinterSuccess");
        adapterList = new ArrayList<PrinterViewHolder>();
        PrinterViewHolder holder;
        for (int i = 0; i < infos.size(); i++) {
            holder = new PrinterViewHolder();
            // Every printer starts selected, so pressing the bottom button without touching the
            // list saves all of them.
            holder.imageId = R.drawable.printer_choiced_icon;
            holder.title = infos.get(i).name;
            holder.scan_supported = infos.get(i).scan_supported;
            holder.ip = infos.get(i).ip;
            adapterList.add(holder);
        }
        logger.trace("createAdapterInfo() - end");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        logger.trace("onActivityResult(int, int, Intent) - start");
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
            // PrinterNo falls back to 0. For example, tapping the arrow on row 2 sends PrinterNo
            // 2, so the returned DeviceInfo replaces infos[2], and that is the object the bottom
            // button later saves.
            int no = data.getIntExtra("PrinterNo", 0);
            DeviceInfo info = (DeviceInfo)data.getSerializableExtra("PrinterChoiced");
            infos.set(no, info);
        }
        logger.trace("onActivityResult(int, int, Intent) - end");
    }

    /**
     * Per-row display data copied from a DeviceInfo; imageId also records whether the row is
     * chosen.
     */
    static class PrinterViewHolder {

        String title;
        int imageId;
        String ip;
        int scan_supported;
    }

    /**
     * Builds row views from adapterList by position; getItem and getItemId return null and 0.
     */
    class IpSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            logger.trace("getCount() - start");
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
        public View getView(int position, View convertView, ViewGroup parent) {

            logger.trace("getView(int, View, ViewGroup) - start");
            TextView textView;
            ImageView image;
            ImageView imageArrow;
            TextView textView2;
            // Writes the shared viewHolder field, which the row click listener also writes.
            viewHolder = adapterList.get(position);

            // A recycled view is reused as is; every icon, text and listener is set below, so
            // nothing from the row it showed before remains.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.ip_search_list_item, null);
            }
            convertView.setBackgroundResource(R.drawable.list_item_selector);
            image = (ImageView) convertView.findViewById(R.id.ip_search_list_icon);
            image.setBackgroundResource(viewHolder.imageId);

            imageArrow = (ImageView) convertView.findViewById(R.id.ip_search_list_next_arrow);
            // The tag carries the row position into the click listener, since a recycled view gets
            // a fresh tag and listener on each bind.
            imageArrow.setTag(position);
            imageArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                logger.trace("$OnClickListener.onClick(View) - start");
                    intent = new Intent(IpSearchActivity.this,
                            PrinterDetailActivity.class);
                    // Sends the current infos entry and its index, which onActivityResult uses to
                    // put the edited printer back.
                    intent.putExtra("PrinterChoiced", (Serializable) infos.get((Integer)v.getTag()));
                    intent.putExtra("FromActivity", false);
                    intent.putExtra("FromActivityName", "IpSearchActivity");
                    intent.putExtra("PrinterNo", (Integer)v.getTag());
                    startActivityForResult(intent, PRINTERDETAIL_RESULT);
                logger.trace("$OnClickListener.onClick(View) - end");
                }

            });
            textView = (TextView) convertView.findViewById(R.id.ip_search_list_title);
            textView.setText(viewHolder.title);
            textView2 = (TextView) convertView.findViewById(R.id.ip_search_list_ip);
            textView2.setText(viewHolder.ip);

            ImageView imgScanner = (ImageView) convertView.findViewById(R.id.ip_search_list_scanner);
            // INVISIBLE rather than GONE keeps the scanner icon's space, so rows stay aligned.
            if (viewHolder.scan_supported == 0) {
                imgScanner.setVisibility(View.INVISIBLE);
            }
            else {
                imgScanner.setVisibility(View.VISIBLE);
            }

            logger.trace("getView(int, View, ViewGroup) - end");
            return convertView;
        }

    }


}
