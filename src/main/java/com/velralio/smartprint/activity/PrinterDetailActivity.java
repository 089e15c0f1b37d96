/*
 * Shows one stored printer's details, taken from the Intent extra "PrinterChoiced", and lets the
 * user switch its PDF direct printing flag and, for SMB print-server entries, edit the password.
 * init looks up the views, reads the extras and picks the layout: entries with an empty queue name
 * take the non-server branch, the rest are shown as print servers. Every handler shares the
 * DeviceInfo held in info. The checkbox listener writes info.pdf and saves it under both "device"
 * and "preview_device". onPause saves info again with the current user name and password, and the
 * back key hands it back to the caller when that caller was IpSearchActivity.
 */
package com.velralio.smartprint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 機器情報や印刷サーバ詳細情報画面を表示するクラス.
 */
public class PrinterDetailActivity extends BaseActivity {

    /** ロガー. */
    private static final Logger logger = LoggerFactory.getLogger(PrinterDetailActivity.class);

    /** タイトルのビュー. */
    private TextView mTitle;
    /** 「機種」のTextView. */
    private TextView model;
    /** 「設置場所」のTextView. */
    private TextView place;
    /** モデル名のTextView. */
    private TextView modelData;
    /** 設置場所のTextView. */
    private TextView placeData;
    /** ドメイン名のTextView. */
    private TextView domainData;
    /** ユーザ名のTextView. */
    private TextView userData;
    /** パスワードのEditText. */
    private EditText passwordData;
    /** IPアドレスのTextView. */
    private TextView ipAddressData;

    /** 選択した機器. */
    private DeviceInfo info;

    /** 遷移元から渡された"FromActivity"フラグ. */
    private boolean isPreview;

    /** 選択した機器のナンバ. */
    private int infoNo;

    /** PDFダイレクト印刷行のレイアウト. */
    private LinearLayout pdfDirectLayout;

    /** PDFダイレクト印刷チェックボックス行のレイアウト. */
    private RelativeLayout pdfDirectCheckBoxLayout;

    /** PDL種別.(本来はページ記述言語だが、現状仕様はPDFダイレクトのON/OFFのみ) */
    private TextView PDLData;

    /** PDFダイレクト印刷のチェックボックス. */
    private CheckBox pdfDirectCheckBox;

    /** 直前のアクティビティ名. */
    private String fromActivityName;

    /** RIS印刷設定の項目.(本来はPDL設定だが、現状仕様はPDFダイレクトのON/OFFのみ) */
    private TextView pdfDirect;

    /** RIS印刷設定の値.(本来はPDL値だが、現状仕様はPDFダイレクトのON/OFFのみ) */
    private TextView detailMark4;

    /**.
     * 【機能】初期処理を行う.<br>
     * 【対象】本クラス内<br>
     * 【条件】画面生成時<br>
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard from opening by itself when the screen appears, even though the
        // screen has a password EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.printer_detail_layout);

        // The custom title must be in place before init, which looks up R.id.title_view and sets
        // its text.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        init();

        logger.trace("onCreate(Bundle) - end");
    }

    /**.
     * 【機能】画面のコンポーネントを設定する.<br>
     * 【対象】本クラス内<br>
     * 【条件】アクティビティ生成時<br>
     */
    private void init() {
        logger.trace("init() - start");

        // タイトルを設定する
        mTitle = (TextView) findViewById(R.id.title_view);
        mTitle.setText(R.string.MACHINE_DETAIL);

        model = (TextView) findViewById(R.id.printer_detail_model);
        place = (TextView) findViewById(R.id.printer_detail_place);
        modelData = (TextView) findViewById(R.id.printer_detail_model_data);
        placeData = (TextView) findViewById(R.id.printer_detail_place_data);
        domainData = (TextView) findViewById(R.id.printer_detail_domain_data);
        userData = (TextView) findViewById(R.id.username_edit);
        passwordData = (EditText) findViewById(R.id.password_edit);
        ipAddressData = (TextView) findViewById(R.id.printer_detail_ipAddress_data);
        pdfDirectLayout =
                (LinearLayout) findViewById(R.id.layout_printer_detail_pdfDirect);
        pdfDirectCheckBoxLayout =
                (RelativeLayout) findViewById(R.id.layout_printer_detail_pdfDirectCheck);
        pdfDirectCheckBox = (CheckBox) findViewById(R.id.pdfDirectCheckBox);
        PDLData = (TextView) findViewById(R.id.printer_detail_server_pdfDirect_data);
        detailMark4 = (TextView) findViewById(R.id.printer_detail_mark4);
        pdfDirect = (TextView) findViewById(R.id.printer_detail_pdfDirect);

        // ひとつ前のactivityのモードを取得する
        isPreview = getIntent().getBooleanExtra("FromActivity", false);
        // Every later step reads fields of info, so init cannot complete without the
        // "PrinterChoiced" extra.
        info = (DeviceInfo) getIntent().getSerializableExtra("PrinterChoiced");
        fromActivityName = getIntent().getStringExtra("FromActivityName");
        // PrinterNo is read only for IpSearchActivity; otherwise infoNo stays 0, and it is sent
        // back only on that same path in onKeyDown.
        if ("IpSearchActivity".equals(fromActivityName)) {
            infoNo = getIntent().getIntExtra("PrinterNo", 0);
        }

        // 機器情報のPDF印刷(PDFダイレクト印刷)のON/OFF情報によって表示を切り替える
        pdfDirectCheckBoxLayout.setVisibility(View.VISIBLE);
        pdfDirectLayout.setVisibility(View.INVISIBLE);
        PDLData = (TextView) findViewById(R.id.printer_detail_server_pdfDirect_data);
        // Tapping the PDL label flips the checkbox, so the label works as part of the toggle; the
        // flip fires the change listener below, which saves the new flag.
        PDLData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.trace("$View.OnClickListener.onClick(View) - start");

                if (pdfDirectCheckBox.isChecked()) {
                    pdfDirectCheckBox.setChecked(false);
                } else {
                    pdfDirectCheckBox.setChecked(true);
                }

                logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });

        pdfDirectCheckBox = (CheckBox) findViewById(R.id.pdfDirectCheckBox);
        // info.pdf becomes 1 for on and 0 for off, and each change is written to both the "device"
        // and "preview_device" stores so both keep the same flag.
        pdfDirectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                logger.trace("$OnCheckedChangeListener.onCheckedChanged(CompoundButton, boolean) - start");

                if (isChecked) {
                    info.pdf = 1;
                } else {
                    info.pdf = 0;
                }
                DeviceInfo.updateDeviceInfo(info, "device");
                DeviceInfo.updateDeviceInfo(info, "preview_device");

                logger.trace("$OnCheckedChangeListener.onCheckedChanged(CompoundButton, boolean) - end");
            }
        });

        // The listener is registered before this initial setChecked, so if the box's state changes
        // here the listener runs and the flag is saved once more at startup.
        if (info.pdf == 1) {
            pdfDirectCheckBox.setChecked(true);
        } else {
            pdfDirectCheckBox.setChecked(false);
        }

        // TextUtils.isEmpty treats null and "" alike, so an entry without a queue name takes the
        // non-server branch.
        if (TextUtils.isEmpty(info.queueName)) {
            // 非印刷サーバモデル
            modelData.setText(info.name);
            placeData.setText(info.location);
            ipAddressData.setText(info.ip);

            TextView pdfDirectInfo = (TextView) findViewById(R.id.printer_detail_server_pdfDirect_info);
            pdfDirectInfo.setVisibility(View.GONE);

            // PDFダイレクト印刷の行を表示対象外にする
            if (info.pdf == -1) {
                pdfDirectCheckBoxLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // 印刷サーバモデル
            model.setText(R.string.MFPSEARCH_ITEM_PRINTSERVER);
            place.setText(R.string.SEARCH_QUEUE_NAME_DEFAULT);
            modelData.setText(info.name);
            placeData.setText(info.queueName);
            ipAddressData.setText(info.ip);
            // 印刷プロトコルが1の場合はドメイン、ユーザ名、パスワードを表示する
            if (DeviceInfo.SMB == info.printProtocol) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.layout_printer_detail_domain);
                layout.setVisibility(View.VISIBLE);
                LinearLayout layout_Username = (LinearLayout) findViewById(R.id.layout_printer_detail_user);
                layout_Username.setVisibility(View.VISIBLE);
                LinearLayout layout_Password = (LinearLayout) findViewById(R.id.layout_printer_detail_password);
                layout_Password.setVisibility(View.VISIBLE);
                domainData.setText(info.domainName);
                userData.setText(info.userName);
                passwordData.setText(info.userPassword);
                passwordData.addTextChangedListener(new UserPasswordTextWatcher());
            }
        }

        TextView mark = (TextView) findViewById(R.id.printer_detail_ipAddress_mark);
        // IPアドレス項目名を設定する
        if (mark != null) {
            String ipText = this.getString(R.string.SEARCH_SCN_IP_HOST);
            TextView ipTextView = (TextView) findViewById(R.id.printer_detail_ipAddress);
            ipTextView.setText(ipText);
        }

        logger.trace("init() - end");
    }

    // Androidキーを押下用処理（Androidキーの中の「戻る」を実装）
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        logger.trace("onKeyDown(int, KeyEvent) - start");

        // Back from IpSearchActivity returns result code 1 with the possibly edited info and its
        // index; other callers get no result set here. The event is still passed to
        // super.onKeyDown afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("IpSearchActivity".equals(fromActivityName)) {
                // IpSearchActivityから遷移した場合はIpSearchActivityに戻す
                logger.info("fromActivityName = IpSearchActivity");
                Intent intent = new Intent();
                intent.putExtra("PrinterChoiced", info);
                intent.putExtra("PrinterNo", infoNo);
                setResult(1, intent);
            }
            finish();
        }

        // デバイス標準の動作を継承
        boolean returnboolean = super.onKeyDown(keyCode, event);
        logger.trace("onKeyDown(int, KeyEvent) - end");
        return returnboolean;

    }

    @Override
    protected void onPause() {
        logger.trace("onPause() - start");

        super.onPause();
        try {
            // All of info is saved here, including the PDF flag, each time the screen leaves the
            // foreground. User name and password are taken from the fields only when they are shown.
            if (!TextUtils.isEmpty(info.queueName) && DeviceInfo.SMB == info.printProtocol) {
                info.userName = userData.getText().toString();
                info.userPassword = passwordData.getText().toString();
            }

            // Any failure while saving is logged, and the stored entry is left as it was.
            DeviceInfo.updateDeviceInfo(info, "device");
            DeviceInfo.updateDeviceInfo(info, "preview_device");
        } catch (Exception e) {
            // 例外はログに出力する
            logger.error("onPause() - failed to save device info", e);
        }

        logger.trace("onPause() - end");
    }

    //入力したテキストチェック
    public class UserPasswordTextWatcher implements TextWatcher {

        // ユーザ名,パスワードの入力サイズ
        private static final int MAX_LENGTH = 127;
        /**
         * num holds the start offset of the current edit, set in beforeTextChanged.
         */
        int num = 0;
        /** The number of chars inserted by the current edit, recorded in beforeTextChanged. */
        int addedCount = 0;

        @Override
        public void afterTextChanged(Editable s) {
            logger.trace("afterTextChanged(Editable) - start");

            // Example of the length rule: with 126 valid chars and "ab" typed at the end, num is
            // 126 and addedCount 2; both chars pass, but the text is now 128 bytes, so 126 to 128
            // is deleted and 126 chars remain.
            int start = num;
            int end = num + addedCount;
            int result = 0x00;
            for (int i = start; i < end && i < s.length(); i++) {
                result = s.charAt(i);
                if (result < 0x21 || result > 0x7e) {
                    // Only the inserted text is dropped. For example, with "abcdef" and "x y"
                    // pasted at 3, the text becomes "abcx ydef"; the space at 4 fails the check
                    // and "abcdef" is left.
                    s.delete(start, end);
                    // s.delete re-enters this watcher: its beforeTextChanged sees after as 0, so
                    // the nested afterTextChanged checks and deletes nothing. Setting end to start
                    // here then keeps the length check below from deleting a second time.
                    end = start;
                    break;
                }
            }

            // getBytes uses the platform default charset, so non-ASCII chars already in the stored
            // password count as more than one byte each; a deletion-only edit, where end equals
            // start, is never undone even if the text stays too long.
            if (s.toString().getBytes().length > MAX_LENGTH && end > start) {
                s.delete(start, end);
            }

            logger.trace("afterTextChanged(Editable) - end");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");

            // after is the number of chars replacing the old range, which is exactly the inserted
            // span that afterTextChanged checks.
            num = start;
            addedCount = after;

            logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
