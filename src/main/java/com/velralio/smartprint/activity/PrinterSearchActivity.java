/*
 * Runs the printer search screen: it checks a typed IPv4 address or host name, plus optional
 * server queue and credential fields, and starts a DeviceManager discovery whose results come back
 * as messages to mHandler. The other button first tries a direct search at DEFAULT_WIDI_IP. If
 * that reports IP_DISCONNECTABLE or SEARCH_FAILURE, it falls back to BONJOUR_DISCOVERY under the
 * same progress dialog. Success messages dismiss the progress dialog and open IpSearchActivity
 * with the found DeviceInfo list, while failure messages replace it with an error dialog. A Wi-Fi
 * multicast lock is held from onCreate to onDestroy, and four text watchers trim disallowed or
 * overlong input as it is typed.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.discovery.DeviceManager;
import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.util.DataManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is a class for new search screen which call Bonjour or IP search.
 * 
 *
 */
public class PrinterSearchActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/** the logger for this class. */
	private static final Logger logger = LoggerFactory
			.getLogger(PrinterSearchActivity.class);

	/**
	 * The intent for starting a new activity.
	 */
	private Intent intent;

	/**
	 * The EditText obtains the ip.
	 */
	private EditText ipText;

	/**
	 * The Button starts to search printer with Bonjour.
	 */
	private Button bonjourSearchBtn;

	/**
	 * The Button starts to search printer with ip.
	 */
	private Button searchBtn;

	/**
	 * The text of ip.
	 */
	private String ip;

	/**
	 * The regular expression for ip.
	 */
	private static final String IPADDRESS = "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";

	/**
	 * The Dialog displays the error information.
	 */
	private Dialog infoDialog;

	/**
	 * The AlertDialog.Builder gets a AlertDialog instance.
	 */
	private AlertDialog.Builder builder;

	/**
	 * The request of starting a activity.
	 */
	private static final int REQUEST_SEARCH_RESULTS = 100;

	/**
	 * The ProgressDialog displays when searching.
	 */
	private ProgressDialog searchingDialog;

	/**
	 * The TextView displays the title.
	 */
	private TextView title;

	/**
	 * The search success from bonjour.
	 */
	public static final int BONJOUR_SEARCH_SUCCESS = 1;

	/**
	 * The search success from ip.
	 */
	public static final int DIRECT_SEARCH_SUCCESS = 3;

	/**
	 * The EditText obtains the queue name.
	 */
	private EditText queueName;

	/**
	 * The EditText obtains the domain name.
	 */
	private EditText domainName;

	/**
	 * The EditText obtains the user name.
	 */
	private EditText userName;

	/**
	 * The EditText obtains the user password.
	 */
	private EditText userPassword;

	/**
	 * The CheckBox searches server.
	 */
	private CheckBox serverSearch;

	/**
	 * The default ip(widi) connection.
	 */
	private static final String DEFAULT_WIDI_IP = System.getProperty("smartprint.widi.ip", "192.168.20.1");

	/**
	 * The tag of the multicast lock.
	 */
	private static final String MULTICAST_TAG = "sdp_multicast";

	/**
	 * The Layout must be fill if checkBox.
	 */
	private LinearLayout queueLayout;

	/**
	 * The IP connection is available.
	 */
	public static final int IP_CONNECTABLE = 5;

	/**
	 * The IP connection is not available.
	 */
	public static final int IP_DISCONNECTABLE = 4;

	/**
	 * The search success from direct server.
	 */
	public static final int DIRECT_SERVER_SEARCH_SUCCESS = 2;

	/**
	 * The message searching failure.
	 */
	public static final int SEARCH_FAILURE = 6;

	/**
	 * The search failure from direct server.
	 */
	public static final int DIRECT_SERVER_SEARCH_FAILURE = 8;

	/**
	 * The credentials failure from direct server.
	 */
	public static final int DIRECT_SERVER_CREDENTIALS_FAILURE = 9;

	/**
	 * The will-print queue mounting failure from direct server.
	 */
	public static final int DIRECT_SERVER_MOUNT_FAILURE = 10;

	/**
	 * This search is not the printserver from direct server.
	 */
	public static final int DIRECT_SERVER_PRINT_SERVER_FAILURE = 11;

	/**
	 * Avoid the alertDialog to be repeatedly called.
	 */
	private AlertDialog errorDialog = null;

	/**
	 * The multicast lock.
	 */
	private WifiManager.MulticastLock mLock;

	/**
	 * wifi manager.
	 */
	private WifiManager mWifiManager;

	/**
	 * widi search.
	 */
	private boolean mIsWidiDiscoverer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);

		// Keeps the display awake for as long as this window is shown, including while a search
		// runs.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.printer_search_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_text_view_webpage);

		// initView looks its views up in the content layout, so it must run after setContentView.
		initView();
		
		// The wifi manager must be set before acquireMulticastLock, which calls
		// createMulticastLock on it; the lock's boolean result is not used here.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		acquireMulticastLock();
		logger.trace("onCreate(Bundle) - end");
	}

	@Override
	protected void onDestroy() {
		logger.trace("onDestroy() - start");

		super.onDestroy();

		logger.info("Release the multicast lock");
		// Pairs with the acquire in onCreate, so the lock is held only while this activity exists.
		releaseMulticastLock();

		logger.trace("onDestroy() - end");
	}

	/**
	 * init view.
	 */
	private void initView() {
		logger.trace("initView() - start");

		title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.PRINTERS_BTN_SEARCH);

		ipText = (EditText) findViewById(R.id.printer_search_ip_address_edit);
		bonjourSearchBtn = (Button) findViewById(R.id.printer_search_bonjour_search_btn);
		searchBtn = (Button) findViewById(R.id.printer_search_search_btn);
		// Both buttons share this activity's onClick, which tells them apart by view id.
		bonjourSearchBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);

		queueName = (EditText) findViewById(R.id.queuename_edit);
		domainName = (EditText) findViewById(R.id.domainname_edit);
		userName = (EditText) findViewById(R.id.username_edit);
		userPassword = (EditText) findViewById(R.id.password_edit);
		serverSearch = (CheckBox) findViewById(R.id.serverSearch_checkBox);
		queueLayout = (LinearLayout) findViewById(R.id.queue_linearLayout);

		serverSearch.setOnCheckedChangeListener(this);

		TextView textview = (TextView) findViewById(R.id.serverSearch_textview);

		// Tapping the label flips the checkbox, which in turn calls onCheckedChanged to show or
		// hide the queue fields.
		textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.trace("$View.OnClickListener.onClick(View) - start");

				serverSearch.setChecked(!(serverSearch.isChecked()));

				logger.trace("$View.OnClickListener.onClick(View) - end");
			}
		});

		// Each field gets its own watcher with its own character rule and byte limit; the ip field
		// has none and is checked only when a search is started.
		queueName.addTextChangedListener(new QueueNameTextWatcher());
		domainName.addTextChangedListener(new DomainNameTextWatcher());
		userName.addTextChangedListener(new UserNameTextWatcher());
		userPassword.addTextChangedListener(new UserPasswordTextWatcher());

		logger.trace("initView() - end");
	}

	@Override
	public void onClick(View view) {
		logger.trace("onClick(View) - start");

		// Hides the keyboard for all five fields before handling any click, whichever button was
		// tapped.
		closeSoftInput(ipText);
		closeSoftInput(queueName);
		closeSoftInput(domainName);
		closeSoftInput(userName);
		closeSoftInput(userPassword);

		switch (view.getId()) {
		case R.id.printer_search_bonjour_search_btn:

			// Marks the fallback: while set, an IP_DISCONNECTABLE or SEARCH_FAILURE message makes
			// mHandler start BONJOUR_DISCOVERY instead of showing an error.
			mIsWidiDiscoverer = true;

			// Without Wi-Fi no progress dialog is shown and no search starts.
			if (!(DataManager.getInstance().isWifiConneced())) {
				logger.error("Wifi disConneced");
				createAlertWifiDialog(R.string.PROMPT_ERROR_WIFI);
				logger.trace("onClick(View) - end");
				return;
			}

			createSearchDialog();
			// The handler is registered before start so this search's messages reach mHandler.
			DeviceManager.getInstance().setHandler(mHandler);
			DeviceManager.getInstance().start(DeviceManager.DIRECT_DISCOVERY, DEFAULT_WIDI_IP);

			break;
		case R.id.printer_search_search_btn:

			// Cleared so that failures of a typed-address search go straight to error dialogs.
			mIsWidiDiscoverer = false;

			ip = ipText.getText().toString();

			Pattern pattern = Pattern.compile(IPADDRESS);
			Matcher matcher = pattern.matcher(ip);

			boolean isIp = true;
			// An empty field shows the invalid-address dialog and leaves the switch through break,
			// so the closing trace still runs.
			if (ip == null || "".equals(ip)) {
				logger.error("ip matches fail.");
				createInfoDialog(R.string.PROMPT_ERROR_INVALID_IP);
				break;
			} else if (!matcher.matches()) {
				isIp = false;
			}

			if (isIp && ip.endsWith(".255")) {
				createSearchFailure(R.string.PROMPT_ERROR_SEARCH);
				logger.trace("onClick(View) - end");
				return;

			} else if (!isIp && ip.length() > 255) {
				// Any text that is not an IPv4 address is treated as a host name and refused only
				// when it is longer than 255 characters.
				logger.error("hostname is too long");
				createInfoDialog(R.string.PROMPT_ERROR_INVALID_IP);
				break;
			} else if (serverSearch.isChecked()) {
				// With server search on, queue name and user name must not be empty. Because of
				// &&, an empty queue name shows only its own dialog and the user name is not
				// checked. Domain and password may be empty.
				if(!(queueNameCheck(queueName.getText().toString()) && userNameCheck(userName
						.getText().toString()))){
					break;
				}
			}
			
			// Wi-Fi is checked only after the input has passed, so input errors are reported
			// first.
			if (!(DataManager.getInstance().isWifiConneced())) {
				logger.error("Wifi disConneced");
				createAlertWifiDialog(R.string.PROMPT_ERROR_WIFI);
				logger.trace("onClick(View) - end");
				return;
			}
			createSearchDialog();
			DeviceManager.getInstance().setHandler(mHandler);
			// The field text is read at this moment. If IP_CONNECTABLE arrives later, the handler
			// reads the fields again.
			if (serverSearch.isChecked()) {
				DeviceManager.getInstance().start(
						DeviceManager.DIRECT_SERVRE_DISCOVERY, ip,
						queueName.getText().toString(),
						domainName.getText().toString(),
						userName.getText().toString(),
						userPassword.getText().toString());
			} else {
				DeviceManager.getInstance().start(DeviceManager.DIRECT_DISCOVERY, ip);
			}
			break;

		default:
			break;
		}
		logger.trace("onClick(View) - end");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.trace("onConfigurationChanged(Configuration) - start");

		super.onConfigurationChanged(newConfig);
		// Hides the keyboard for every field whenever the configuration changes, for example on
		// rotation.
		closeSoftInput(ipText);
		closeSoftInput(queueName);
		closeSoftInput(domainName);
		closeSoftInput(userName);
		closeSoftInput(userPassword);
	}

	/**
	 * It should go to close the soft input method when the screen is changed.
	 */
	private void closeSoftInput(View v) {
		logger.trace("closeSoftInput(View) - start");

		// isActive() with no argument reports whether the input method is active at all, and the
		// view only supplies the window token to hide from. If nothing is active, the call does
		// nothing.
		InputMethodManager imm = (InputMethodManager) getSystemService(PrinterSearchActivity.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}

		logger.trace("closeSoftInput(View) - end");
	}

	/**
	 * It should go to display the search dialog when start to search printer.
	 */
	private void createSearchDialog() {
		logger.trace("createSearchDialog() - start");

		// A new non-cancelable dialog is created on each call, so the back key cannot close it and
		// the screen waits for a handler message. It is kept in the field so createSearchSuccess
		// or createSearchFailure can dismiss it.
		searchingDialog = new ProgressDialog(this);
		searchingDialog.setMessage(getText(R.string.PROMPT_SEARCHING));
		searchingDialog.setCancelable(false);
		searchingDialog.show();

		logger.trace("createSearchDialog() - end");
	}

	/**
	 * It should go to display the error information.
	 */
	private void createInfoDialog(int resId) {
		logger.trace("createInfoDialog(int) - start");

		// A new builder and dialog are made on each call, unlike createAlertWifiDialog, so two
		// calls in a row show two dialogs.
		builder = new AlertDialog.Builder(this);
		builder.setMessage(resId);
		builder.setIcon(0);
		builder.setPositiveButton(R.string.BTN_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

						dialog.dismiss();

						logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
					}
				});
		infoDialog = builder.create();
		infoDialog.show();

		logger.trace("createInfoDialog(int) - end");
	}

	/**
	 * Created with no Looper argument, this handler binds to the thread that builds the activity,
	 * so handleMessage runs there and can touch views. msg.what selects the case, and for the
	 * three success codes msg.obj must hold an ArrayList<DeviceInfo>.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			logger.trace("$Handler.handleMessage(Message) - start");

			super.handleMessage(msg);

			switch (msg.what) {

			case BONJOUR_SEARCH_SUCCESS:

				logger.info("BONJOUR_SEARCH_SUCCESS");

				@SuppressWarnings("unchecked")
				ArrayList<DeviceInfo> bonjourSearchInfos = (ArrayList<DeviceInfo>) msg.obj;
				intent = new Intent(PrinterSearchActivity.this,
						IpSearchActivity.class);
				// IpSearchActivity gets the device list under "searchPrinterSuccess" and the code
				// of the search that produced it under "searchType".
				intent.putExtra("searchPrinterSuccess", bonjourSearchInfos);
				intent.putExtra("searchType", BONJOUR_SEARCH_SUCCESS);
				createSearchSuccess(intent);
				break;

			case DIRECT_SERVER_SEARCH_SUCCESS:

				logger.info("DIRECT_SERVRE_SEARCH_SUCCESS");

				@SuppressWarnings("unchecked")
				ArrayList<DeviceInfo> directServrSearchInfos = (ArrayList<DeviceInfo>) msg.obj;
				// Only server search results are changed before being passed on. Each device gets
				// the queue, domain, user and password text as it stands when the message arrives,
				// plus printProtocol 1.
				for (DeviceInfo info : directServrSearchInfos) {
					info.queueName = queueName.getText().toString();
					info.domainName = domainName.getText().toString();
					info.userName = userName.getText().toString();
					info.userPassword = userPassword.getText().toString();
					info.printProtocol = 1;
				}
				intent = new Intent(PrinterSearchActivity.this,
						IpSearchActivity.class);
				intent.putExtra("searchPrinterSuccess", directServrSearchInfos);
				intent.putExtra("searchType", DIRECT_SERVER_SEARCH_SUCCESS);
				createSearchSuccess(intent);
				break;

			case DIRECT_SEARCH_SUCCESS:

				logger.info("DIRECT_SEARCH_SUCCESS");

				@SuppressWarnings("unchecked")
				ArrayList<DeviceInfo> directSearchInfos = (ArrayList<DeviceInfo>) msg.obj;
				intent = new Intent(PrinterSearchActivity.this,
						IpSearchActivity.class);
				intent.putExtra("searchPrinterSuccess", directSearchInfos);
				intent.putExtra("searchType", DIRECT_SEARCH_SUCCESS);
				createSearchSuccess(intent);
				break;

			case IP_DISCONNECTABLE:

				logger.error("IP_DISCONNECTABLE");
				// In the fallback the method returns early and leaves the progress dialog up.
				// BONJOUR_DISCOVERY results reach this handler because it was registered at click
				// time. The flag is cleared so that a second failure shows an error.
				if (mIsWidiDiscoverer) {
					mIsWidiDiscoverer = false;
					DeviceManager.getInstance().start(DeviceManager.BONJOUR_DISCOVERY, null);
					return;
				}
				// Closes the progress dialog and shows the connection error in the single reusable
				// wifi dialog.
				searchingDialog.cancel();
				createAlertWifiDialog(R.string.PROMPT_ERROR_CONNECTION);

				break;

			case IP_CONNECTABLE:

				logger.info("IP_CONNECTABLE");
				// Starts the search itself with the saved ip and the fields' current text,
				// choosing between the same two modes as onClick.
				DeviceManager.getInstance().setHandler(mHandler);
				if (serverSearch.isChecked()) {
					DeviceManager.getInstance().start(
							DeviceManager.DIRECT_SERVRE_DISCOVERY, ip,
							queueName.getText().toString(),
							domainName.getText().toString(),
							userName.getText().toString(),
							userPassword.getText().toString());
				} else {
					DeviceManager.getInstance().start(DeviceManager.DIRECT_DISCOVERY, ip);
				}
				break;

			case SEARCH_FAILURE:

				logger.error("SEARCH_FAILURE");
				// Same fallback as for IP_DISCONNECTABLE: the first failure of the DEFAULT_WIDI_IP
				// try switches modes instead of reporting.
				if (mIsWidiDiscoverer) {
					mIsWidiDiscoverer = false;
					DeviceManager.getInstance().start(DeviceManager.BONJOUR_DISCOVERY, null);
					return;
				}
				createSearchFailure(R.string.PROMPT_ERROR_SEARCH);
				break;

			case DIRECT_SERVER_SEARCH_FAILURE:

				logger.error("DIRECT_SERVER_SEARCH_FAILURE");
				// Each server failure code maps to its own message, and all go through
				// createSearchFailure, which first dismisses the progress dialog.
				createSearchFailure(R.string.MFPSEARCH_ALERT_NOSERVER);
				break;

			case DIRECT_SERVER_CREDENTIALS_FAILURE:

				logger.error("DIRECT_SERVER_CREDENTIALS_FAILURE");
				createSearchFailure(R.string.MFPSEARCH_ALERT_CREDENTIALS);
				break;

			case DIRECT_SERVER_MOUNT_FAILURE:

				logger.error("DIRECT_SERVER_MOUNT_FAILURE");
				createSearchFailure(R.string.MFPSEARCH_ALERT_QUEUENAMEINVALID);
				break;

			case DIRECT_SERVER_PRINT_SERVER_FAILURE:

				logger.error("DIRECT_SERVER_PRINT_SERVER_FAILURE");
				createSearchFailure(R.string.MFPSEARCH_ALERT_NOT_PRINTSERVER);
				break;

			// Unknown codes are ignored and leave any progress dialog showing.
			default:
				break;
			}

			logger.trace("$Handler.handleMessage(Message) - end");
		}

	};

	/**
	 * When search successful,it should go to dispose the searchingDialog and
	 * display the IpSearchActivity.
	 * 
	 * @param searchIntent
	 *            the intent of searching Success.
	 */
	private void createSearchSuccess(Intent searchIntent) {
		logger.trace("createSearchSuccess(Intent) - start");

		// The null check lets this run when no progress dialog exists, and nulling the field stops
		// a later call from dismissing the same dialog again.
		if (searchingDialog != null) {
			searchingDialog.dismiss();
			searchingDialog = null;
		}
		// The request code lets onActivityResult tell this return apart from other results.
		startActivityForResult(searchIntent, REQUEST_SEARCH_RESULTS);

		logger.trace("createSearchSuccess(Intent) - end");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.trace("onActivityResult(int, int, Intent) - start");

		// When IpSearchActivity returns RESULT_OK this screen also closes. Any other result leaves
		// it open for another search.
		if (requestCode == REQUEST_SEARCH_RESULTS) {
			if (RESULT_OK == resultCode) {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		logger.trace("onActivityResult(int, int, Intent) - end");
	}

	/**
	 * It should go to display the information of search failed.
	 * 
	 * @param id
	 *            the resId of showing to notice search failed.
	 */
	private void createSearchFailure(int id) {
		logger.trace("createSearchFailure(int) - start");

		// Same dismiss-and-null step as in createSearchSuccess, done before the error dialog
		// appears.
		if (searchingDialog != null) {
			searchingDialog.dismiss();
			searchingDialog = null;
		}
		createInfoDialog(id);

		logger.trace("createSearchFailure(int) - end");
	}

	/**
	 * Acquire multicast lock.
	 * 
	 * @return parameter which means success or not
	 */
	public boolean acquireMulticastLock() {
		logger.trace("acquireMulticastLock() - start");
		// Covers three cases. A lock that is already held returns true with no call. An existing
		// lock that is not held is acquired again. With no lock, one is created under
		// MULTICAST_TAG and acquired. Both of the last two return isHeld() after acquiring.
		if ((null != mLock) && mLock.isHeld()) {
			logger.trace("acquireMulticastLock() - end");
			return true;
		} else if (null != mLock) {
			mLock.acquire();
			logger.trace("acquireMulticastLock() - end");
			return mLock.isHeld();
		}
		mLock = mWifiManager.createMulticastLock(MULTICAST_TAG);
		mLock.acquire();
		logger.trace("acquireMulticastLock() - end");
		return mLock.isHeld();
	}

	/**
	 * Release multicast lock.
	 */
	public void releaseMulticastLock() {
		logger.trace("releaseMulticastLock() - start");

		// The lock is null only if acquireMulticastLock never ran, for example if onCreate stopped
		// before reaching it.
		if (null != mLock) {
			mLock.release();
		}

		logger.trace("releaseMulticastLock() - end");
	}

	/**
	 * Create the alertDialog of Wifi.
	 * 
	 * @param id
	 *            The resource id for error.
	 */
	private void createAlertWifiDialog(int id) {
		logger.trace("createAlertWifiDialog(int) - start");

		// While the wifi dialog is showing, a new message is dropped and the shown text is kept,
		// so repeated clicks or failures never stack these dialogs.
		if ((errorDialog != null) && (errorDialog.isShowing())) {
			logger.trace("createAlertWifiDialog(int) - end");
			return;
		}

		// Built once and reused; later calls only replace the message before showing it.
		if (null == errorDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.BTN_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");

							dialog.dismiss();

							logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
						}
					});
			errorDialog = builder.create();
		}

		errorDialog.setMessage(getString(id));
		errorDialog.show();

		logger.trace("createAlertWifiDialog(int) - end");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		logger.trace("onCheckedChanged(CompoundButton, boolean) - start");

		closeSoftInput(ipText);
		closeSoftInput(queueName);
		closeSoftInput(domainName);
		closeSoftInput(userName);
		closeSoftInput(userPassword);
		// The queue, domain and credential fields are visible only while server search is checked.
		if (isChecked) {
			queueLayout.setVisibility(View.VISIBLE);
		} else {
			queueLayout.setVisibility(View.GONE);
		}

		logger.trace("onCheckedChanged(CompoundButton, boolean) - end");
	}

	@Override
	protected void onResume() {
		logger.trace("onResume() - start");

		super.onResume();
		// Matches the layout to the checkbox state each time the screen comes back to the
		// foreground.
		if (serverSearch.isChecked()) {
			queueLayout.setVisibility(View.VISIBLE);
		} else {
			queueLayout.setVisibility(View.GONE);
		}

		logger.trace("onResume() - end");
	}

	/**
	 * Returns true for any non-empty name. TextUtils.isEmpty treats null and "" alike, so both
	 * show the queue-name dialog and return false.
	 */
	public boolean queueNameCheck(String queueName) {
		logger.trace("queueNameCheck(String) - start");

		if (TextUtils.isEmpty(queueName)) {
			createInfoDialog(R.string.MFPSEARCH_ALERT_QUEUENAMEINVALID);
			logger.trace("queueNameCheck(String) - end");
			return false;
		} else {
			logger.trace("queueNameCheck(String) - end");
			return true;
		}
	}

	/**
	 * Same rule as queueNameCheck, but showing the credentials dialog for a null or empty user
	 * name.
	 */
	public boolean userNameCheck(String userName) {
		logger.trace("userNameCheck(String) - start");

		if (TextUtils.isEmpty(userName)) {
			createInfoDialog(R.string.MFPSEARCH_ALERT_CREDENTIALS);
			logger.trace("userNameCheck(String) - end");
			return false;
		} else {
			logger.trace("userNameCheck(String) - end");
			return true;
		}
	}

	/**
	 * Filters queue name typing. beforeTextChanged records the range of each edit's inserted text,
	 * and afterTextChanged checks only that range, deleting the whole insertion if any character
	 * is disallowed or the total passes 80 bytes.
	 */
	public class QueueNameTextWatcher implements TextWatcher {
		/**
		 * num and end hold the range from the latest beforeTextChanged and are only meaningful
		 * until the matching afterTextChanged. For example, pasting "ab" at offset 3 gives num 3
		 * and end 5.
		 */
		int num = 0;
		int end = 0;
		private static final int MAX_LENGTH = 80;

		@Override
		public void afterTextChanged(Editable s) {
			logger.trace("afterTextChanged(Editable) - start");

			// Bounded by both end and s.length(). A pure deletion has after 0, so num equals end
			// and the loop is skipped.
			for (int i = num; i < end && i < s.length(); i++) {
				int result = s.charAt(i);

				// Any character from this fixed set of codes, within the inserted text, drops
				// the text inserted at the edit start, so the whole insertion is lost, not
				// just the bad character.
				if (result == 47 || result == 92 || result == 58 || result == 42
						|| result == 63 || result == 34 || result == 60
						|| result == 62 || result == 124 || result == 35
						|| result == 123 || result == 125 || result == 37
						|| result == 38 || result == 126 || result == 165) {

					// Deleting here edits the text again, so the watcher runs once more with after
					// 0. num then equals end, and that nested pass changes nothing.
					s.delete(num, end);
					break;

				}
			}

			// The limit counts bytes in the platform default charset, not characters, so a
			// multibyte character uses more than one of the 80. On overflow the text inserted at
			// the edit start is removed.
			if (s.toString().getBytes().length > MAX_LENGTH) {
				s.delete(num, end);
			}

			logger.trace("afterTextChanged(Editable) - end");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");
			// Keeps the offset where the current edit begins and where its inserted text ends;
			// afterTextChanged checks and deletes only that text, so the rest is left alone.
			num = start;
			end = start + after;
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Filters domain name typing the same way as QueueNameTextWatcher, but with an allow-list of
	 * codes and a limit of 255 bytes.
	 */
	public class DomainNameTextWatcher implements TextWatcher {
		int num = 0;
		int end = 0;
		private static final int MAX_LENGTH = 255;

		@Override
		public void afterTextChanged(Editable s) {
			logger.trace("afterTextChanged(Editable) - start");

			for (int i = num; i < end && i < s.length(); i++) {
				int result = s.charAt(i);
				// Only codes 45 to 46, 48 to 57, 65 to 90 and 97 to 122 pass; any other code in
				// the inserted text drops that text.
				if ((result <= 44 || result >= 47)
						&& (result <= 47 || result >= 58)
						&& (result <= 64 || result >= 91)
						&& (result <= 96 || result >= 123)) {

					s.delete(num, end);

					break;
				}
			}
			// Every code that passes is a single byte in the platform default UTF-8 charset, so
			// for typed text this limit works out to 255 characters.
			if (s.toString().getBytes().length > MAX_LENGTH) {
				s.delete(num, end);
			}

			logger.trace("afterTextChanged(Editable) - end");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");
			num = start;
			end = start + after;
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Filters user name typing: inserted text must use codes 32 to 126 outside a fixed exclusion
	 * set, and the whole field is capped at 20 bytes.
	 */
	public class UserNameTextWatcher implements TextWatcher {
		int num = 0;
		int end = 0;
		private static final int MAX_LENGTH = 20;

		@Override
		public void afterTextChanged(Editable s) {
			logger.trace("afterTextChanged(Editable) - start");

			for (int i = num; i < end && i < s.length(); i++) {
				int result = s.charAt(i);

				// For example, code 65 passes, while code 34 (excluded) or code 200 (above 126)
				// drops the whole insertion.
				if (result < 32 || result > 126 || result == 34 || result == 47
						|| result == 91 || result == 93 || result == 58
						|| result == 59 || result == 124 || result == 61
						|| result == 44 || result == 43 || result == 42
						|| result == 63 || result == 60 || result == 62) {

					s.delete(num, end);
					break;
				}

			}
			// Only codes 32 to 126 get through, each one byte in UTF-8, so the cap is 20
			// characters. Typing a 21st character at the end gives num 20 and end 21, and
			// delete(20, 21) removes it.
			if (s.toString().getBytes().length > MAX_LENGTH) {
				s.delete(num, end);
			}

			logger.trace("afterTextChanged(Editable) - end");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");

			num = start;
			end = start + after;

			logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Filters password typing: inserted text must use codes 32 to 126, and the field is capped at
	 * 127 bytes.
	 */
	public class UserPasswordTextWatcher implements TextWatcher {
		int num = 0;
		int end = 0;
		private static final int MAX_LENGTH = 127;

		@Override
		public void afterTextChanged(Editable s) {
			logger.trace("afterTextChanged(Editable) - start");

			for (int i = num; i < end && i < s.length(); i++) {
				int result = s.charAt(i);

				// This is the widest rule of the four watchers: any code from 32 to 126 passes, so
				// punctuation that is refused in the user name is allowed here.
				if (result < 32 || result > 126) {

					s.delete(num, end);

					break;
				}

			}

			// Since every accepted code is one byte in UTF-8, this cap is 127 characters.
			if (s.toString().getBytes().length > MAX_LENGTH) {
				s.delete(num, end);
			}

			logger.trace("afterTextChanged(Editable) - end");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			logger.trace("beforeTextChanged(CharSequence, int, int, int) - start");

			// Same range recording as the other watchers; afterTextChanged reads these two values.
			num = start;
			end = start + after;

			logger.trace("beforeTextChanged(CharSequence, int, int, int) - end");

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

}
