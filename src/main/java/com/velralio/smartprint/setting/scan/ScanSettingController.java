/*
 * Binds eight list preferences from the preference screen by key, keeps each summary showing the
 * chosen entry text, and narrows the read size and paper location choices to what the device can
 * scan. A change to color, paper face, paper position or read size, or a call to update with new
 * device info, runs validate. Without device info, or on a device not flagged as registered at
 * 2313 or later, every choice is offered. Otherwise the maximum readable size for the current
 * color, feeder and face settings decides a ReadableState for each size, which first filters the
 * read sizes and then limits paper location. reset reloads the stored values from the "scanPrefs"
 * shared preferences.
 */
package com.velralio.smartprint.setting.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.velralio.smartprint.print.DeviceInfo;
import com.velralio.smartprint.setting.MyListPreference;
import com.velralio.smartprint.setting.scan.item.ColorItem;
import com.velralio.smartprint.setting.scan.item.PaperFaceItem;
import com.velralio.smartprint.setting.scan.item.PaperLocationItem;
import com.velralio.smartprint.setting.scan.item.PaperPositionItem;
import com.velralio.smartprint.setting.scan.item.ReadSizeItem;

import java.util.EnumMap;

/**
 * スキャン設定画面項目を制御するコントローラクラスです。
 *
 */
public class ScanSettingController {

	/**
	 * スキャン設定を実行するContextです。
	 */
	Context mContext;
	/**
	 * 機器情報を保持するオブジェクトです。
	 */
	DeviceInfo mDeviceInfo;
	/**
	 * スキャン設定の用紙サイズの読み取り状態が入っているオブジェクトです。<br>
	 * 読み取り状態は以下のものが存在します。<br>
	 * 
	 * <ul>
	 * <li>READABLE</li>
	 * <li>SEF_ONLY</li>
	 * <li>LEF_ONLY</li>
	 * <li>UNREADABLE</li>
	 * </ul>
	 */
	EnumMap<ReadSizeItem, ReadableState> mReadableStateMap;

	/**
	 * 読み取りカラーを設定する項目です。
	 */
	MyListPreference mColor;

	/**
	 * ファイル種類を設定する項目です。
	 */
	MyListPreference mFileType;

	/**
	 * 用紙面付を設定する項目です。
	 */
	MyListPreference mPaperFace;

	/**
	 * 原稿セット位置を設定する項目です。
	 */
	MyListPreference mPaperPosition;

	/**
	 * 原稿配置を設定する項目です。
	 */
	MyListPreference mPaperLocation;

	/**
	 * 用紙サイズを設定する項目です。
	 */
	MyListPreference mReadSize;

	/**
	 * 読み取り位置を設定する項目です。
	 */
	MyListPreference mReadLocation;

	/**
	 * スキャン解像度を設定する項目です。
	 */
	MyListPreference mResolution;

	/**
	 * コンストラクタ。
	 * 
	 * @param preferenceManager
	 * @param context
	 * @param enablePrefChangeListener
	 */
	public ScanSettingController(PreferenceManager preferenceManager,
			Context context, boolean enablePrefChangeListener) {
		// Each key must name a MyListPreference on the screen, since updateSummary dereferences
		// all eight fields right after they are looked up.
		mContext = context;
		mColor = (MyListPreference) preferenceManager
				.findPreference("scanColor");
		mResolution = (MyListPreference) preferenceManager
				.findPreference("scanResolutionDpi");
		mFileType = (MyListPreference) preferenceManager
				.findPreference("scanFileType");
		mPaperFace = (MyListPreference) preferenceManager
				.findPreference("scanPaperFace");
		mPaperPosition = (MyListPreference) preferenceManager
				.findPreference("scanPaperPosition");
		mReadLocation = (MyListPreference) preferenceManager
				.findPreference("scanReadLocation");
		mReadSize = (MyListPreference) preferenceManager
				.findPreference("scanReadSize");
		mPaperLocation = (MyListPreference) preferenceManager
				.findPreference("scanPaperLocation");

		// Only color, paper face, paper position and read size get the listener; the other four
		// settings are never revalidated on change.
		if (enablePrefChangeListener) {
			setPrefChangedListener();
		}

		// No validation runs here, so until update is called the lists keep their full choices and
		// the summaries just show the current values.
		updateSummary();
	}

	/**
	 * スキャン設定の項目に対して変更リスナーをセットします。
	 * 
	 */
	private void setPrefChangedListener() {
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean result = false;

				MyListPreference pref = (MyListPreference) preference;
				// An unchanged value returns false and skips validation. The new value is set
				// before validate so that validate reads the new selection through getEntry.
				if (!pref.getValue().equals(newValue)) {
					pref.setValue((String) newValue);

					String key = pref.getKey();
					// Color, face and position feed getMaxReadableSize, and read size decides the
					// paper location choices, so these four keys need a recheck.
					if (key.equals("scanColor")
							|| key.equals("scanPaperFace")
							|| key.equals("scanPaperPosition")
							|| key.equals("scanReadSize")) {
						validate();
					}
					result = true;
				}

				return result;
			}
		};

		mColor.setOnPreferenceChangeListener(listener);
		mPaperFace.setOnPreferenceChangeListener(listener);
		mPaperPosition.setOnPreferenceChangeListener(listener);
		mReadSize.setOnPreferenceChangeListener(listener);
	}

	/**
	 * スキャン設定の現在の機器情報を設定し、整合チェックを行うメソッドです。<br>
	 * <p>
	 * 
	 * @param deviceInfo
	 *            　スキャン設定の現在の機器情報を設定します。<br>
	 */
	public void update(DeviceInfo deviceInfo) {
		// The stored device info is also used by every later validate run from the change
		// listener.
		mDeviceInfo = deviceInfo;

		validate();
	}

	/**
	 * スキャン設定の整合チェックを行うメソッドです。<br>
	 * <p>
	 * 
	 * <ul>
	 * <li>Check whether the device is registered as version 2313 or later.</li>
	 * <li>Update the readable states.</li>
	 * <li>Validate the read size and the paper location.</li>
	 * <li>Update the summaries.</li>
	 * </ul>
	 */
	private void validate() {
		// Both lists get every choice here, and no current value is changed.
		if (mDeviceInfo == null || !mDeviceInfo.is_registered_ver2313_later) {
			setAllEntries();
		} else {
			// The map must be built before the two checks read it. Read size is filtered, and may
			// fall back to A4, before paper location looks up the state of the resulting size.
			updateReadableStateMap();
			validateReadSize();
			validatePaperLotation();
		}

		updateSummary();
	}

	/**
	 * スキャン設定の各項目をリセットするメソッドです。<br>
	 * <p>
	 * 保存されている設定値が読み込まれて、表示されます。
	 */
	public void reset() {
		// Keys never stored take the defaults given here. The lists are not refiltered, so choices
		// narrowed by an earlier validate stay as they are.
		SharedPreferences prefs = mContext.getSharedPreferences(
				"scanPrefs", Context.MODE_PRIVATE);

		mColor.setValue(prefs.getString("scanColor", "2"));
		mResolution.setValue(prefs.getString("scanResolutionDpi", "200"));
		mFileType.setValue(prefs.getString("scanFileType", "0"));
		mPaperFace.setValue(prefs.getString("scanPaperFace", "0"));
		mPaperPosition.setValue(prefs.getString("scanPaperPosition", "1"));
		mPaperLocation.setValue(prefs.getString("scanPaperLocation", "0"));
		mReadSize.setValue(prefs.getString("scanReadSize", "2"));
		mReadLocation.setValue(prefs.getString("scanReadLocation", "0"));

		updateSummary();
	}

	/**
	 * スキャン設定の用紙サイズの整合チェックを行うメソッドです。<br>
	 * <p>
	 * 現在の用紙サイズが読み取り不可となった場合にはA4となります。
	 */
	private void validateReadSize() {
		// Every size that is not UNREADABLE is kept, so SEF_ONLY and LEF_ONLY sizes stay
		// selectable and only restrict the paper location.
		EntryList entryList = new EntryList();
		for (ReadSizeItem readSizeItem : ReadSizeItem.values()) {
			if (mReadableStateMap.get(readSizeItem) != ReadableState.UNREADABLE) {
				entryList.add(readSizeItem.getEntry(),
						readSizeItem.getEntryValue());
			}
		}

		// The entry text is captured before changeEntries replaces the choices, then checked
		// against the new list. For example, if A3 has become UNREADABLE, A3 is dropped and the
		// value is set to A4.
		CharSequence nowEntry = mReadSize.getEntry();
		mReadSize.changeEntries(entryList);

		if (!entryList.contains(nowEntry)) {
			mReadSize.setValue(ReadSizeItem.A4.getEntryValue());
		}
	}

	/**
	 * スキャン設定の原稿配置の整合チェックを行うメソッドです。<br>
	 * <p>
	 * 原稿配置の項目 readableState の条件下でそれぞれの動作をするメソッドです。<br>
	 * 
	 * <ul>
	 * <li>READABLE：SEFやLEFの設定を行う</li>
	 * <li>SEF_ONLY：SEFを設定する</li>
	 * <li>LEF_ONLY：LEFを設定する</li>
	 * </ul>
	 */
	private void validatePaperLotation() {
		EntryList entryList = new EntryList();
		// This is resolved after validateReadSize, so it reflects any A4 fallback made there.
		ReadSizeItem readSizeItem = ScanItemUtil.convertToScanItem(
				ReadSizeItem.class, mReadSize.getEntry());

		// UNREADABLE has no case here, so for it the paper location list is set empty.
		switch (mReadableStateMap.get(readSizeItem)) {
		case READABLE:
			for (PaperLocationItem paperLocation : PaperLocationItem.values()) {
				entryList.add(paperLocation.getEntry(),
						paperLocation.getEntryValue());
			}
			break;
		// A single allowed orientation also overwrites the selected location so that the value
		// matches the only choice; READABLE keeps the user's choice.
		case SEF_ONLY:
			entryList.add(PaperLocationItem.SEF.getEntry(),
					PaperLocationItem.SEF.getEntryValue());
			mPaperLocation.setValue(PaperLocationItem.SEF.getEntryValue());
			break;
		case LEF_ONLY:
			entryList.add(PaperLocationItem.LEF.getEntry(),
					PaperLocationItem.LEF.getEntryValue());
			mPaperLocation.setValue(PaperLocationItem.LEF.getEntryValue());
			break;
		}
		mPaperLocation.changeEntries(entryList);
	}

	/**
	 * スキャン設定の現在の用紙サイズの読み取り状態を更新するメソッドです。
	 * 
	 * <ul>
	 * <li>ADF1面のカラースキャン</li>
	 * <li>ADF2面のカラースキャン</li>
	 * <li>プラテンのカラースキャン</li>
	 * <li>ADF1面のモノクロスキャン</li>
	 * <li>ADF2面のモノクロスキャン</li>
	 * <li>プラテンのモノクロスキャン</li>
	 * </ul>
	 * 各読み取り状態は ReadableState に定義されています。
	 * 
	 */
	private void updateReadableStateMap() {
		// The map is rebuilt on each call so that the states follow the current color, feeder and
		// face settings.
		mReadableStateMap = new EnumMap<ReadSizeItem, ReadableState>(
				ReadSizeItem.class);

		PaperSize maxReadableSize = getMaxReadableSize();
		// If the width or the height is not positive, the else branch marks every size READABLE.
		if (maxReadableSize.getWidth() > 0 && maxReadableSize.getHeight() > 0) {
			for (ReadSizeItem readSizeItem : ReadSizeItem.values()) {
				ReadableState value = ReadableState.UNREADABLE;

				switch (readSizeItem) {
				case A4:
				case A5:
				case A3:
				case B4:
				case B5:
				case LEGAL:
				case LETTER:
				case DOUBLE_LETTER:
				case HALF_LETTER:
					// Each size is tested both ways. Fitting as width by height gives SEF_ONLY;
					// fitting as height by width then upgrades that to READABLE, or gives LEF_ONLY
					// alone. Fitting neither way leaves UNREADABLE.
					PaperSize paperSize = readSizeItem.getPaperSize();
					if (maxReadableSize.isReadableSize(paperSize.getWidth(),
							paperSize.getHeight())) {
						value = ReadableState.SEF_ONLY;
					}

					if (maxReadableSize.isReadableSize(paperSize.getHeight(),
							paperSize.getWidth())) {
						value = (value == ReadableState.SEF_ONLY) ? ReadableState.READABLE
								: ReadableState.LEF_ONLY;
					}
					break;
				// Auto detect depends only on the device flag, not on the size limit.
				case AUTO_DETECT_UNI:
				case AUTO_DETECT_MIXED:
					if (mDeviceInfo.is_support_auto_detect) {
						value = ReadableState.READABLE;
					} else {
						value = ReadableState.UNREADABLE;
					}
					break;
				// Any other size stays UNREADABLE.
				default:
					break;
				}

				mReadableStateMap.put(readSizeItem, value);
			}
		} else {
			for (ReadSizeItem readSizeItem : ReadSizeItem.values()) {
				mReadableStateMap.put(readSizeItem, ReadableState.READABLE);
			}
		}
	}

	/**
	 * 用紙サイズの最大読み取りサイズを調べるメソッドです。 <br>
	 * 
	 * @return 用紙サイズ
	 */
	private PaperSize getMaxReadableSize() {
		// A null result, meaning no matching entry, equals no constant, so it falls into the
		// non-color, non-ADF (platen) branches below.
		ColorItem color = com.velralio.smartprint.setting.scan.ScanItemUtil
				.convertToScanItem(ColorItem.class, mColor.getEntry());
		PaperPositionItem paperPosition = com.velralio.smartprint.setting.scan.ScanItemUtil
				.convertToScanItem(PaperPositionItem.class, mPaperPosition.getEntry());
		PaperFaceItem paperFace = com.velralio.smartprint.setting.scan.ScanItemUtil
				.convertToScanItem(PaperFaceItem.class, mPaperFace.getEntry());

		int maxReadableWidth = 0;
		int maxReadableHeight = 0;

		// Three settings pick one of six device limits: color or not, ADF or not, and for ADF one
		// side or not.
		if (color == ColorItem.COLOR) {
			if (paperPosition == PaperPositionItem.ADF) {
				if (paperFace == PaperFaceItem.ONE_SIDE) {
					maxReadableWidth = mDeviceInfo.width_full_color_adf;
					maxReadableHeight = mDeviceInfo.height_full_color_adf;
				} else {
					maxReadableWidth = mDeviceInfo.width_full_adf_duplex;
					maxReadableHeight = mDeviceInfo.height_full_adf_duplex;
				}
			} else {
				maxReadableWidth = mDeviceInfo.width_full_color_platain;
				maxReadableHeight = mDeviceInfo.height_full_color_platain;
			}
		} else {
			if (paperPosition == PaperPositionItem.ADF) {
				if (paperFace == PaperFaceItem.ONE_SIDE) {
					maxReadableWidth = mDeviceInfo.width_multi_adf;
					maxReadableHeight = mDeviceInfo.height_multi_adf;
				} else {
					maxReadableWidth = mDeviceInfo.width_multi_adf_duplex;
					maxReadableHeight = mDeviceInfo.height_multi_adf_duplex;
				}
			} else {
				maxReadableWidth = mDeviceInfo.width_multi_platain;
				maxReadableHeight = mDeviceInfo.height_multi_platain;
			}
		}
		return new PaperSize(maxReadableWidth, maxReadableHeight);
	}

	/**
	 * スキャン設定の用紙サイズ、原稿配置の項目に全ての選択肢を設定するメソッドです。<br>
	 * 
	 */
	private void setAllEntries() {
		// Both lists are replaced with every constant, without checking the current values against
		// them.
		EntryList entryList = new EntryList();
		for (ReadSizeItem readSizeItem : ReadSizeItem.values()) {
			entryList.add(readSizeItem.getEntry(), readSizeItem.getEntryValue());
		}
		mReadSize.changeEntries(entryList);

		entryList = new EntryList();
		for (PaperLocationItem indiciaLocation : PaperLocationItem.values()) {
			entryList.add(indiciaLocation.getEntry(),
					indiciaLocation.getEntryValue());
		}
		mPaperLocation.changeEntries(entryList);
	}

	/**
	 * スキャン設定の現在の項目を更新するメソッドです。
	 * 
	 * <ul>
	 * <li>カラー</li>
	 * <li>スキャン解像度</li>
	 * <li>ファイル種類</li>
	 * <li>用紙面付</li>
	 * <li>原稿セット位置</li>
	 * <li>原稿配置</li>
	 * <li>用紙サイズ</li>
	 * <li>読み取り位置</li>
	 * </ul>
	 * 
	 */
	private void updateSummary() {
		// Each summary shows the display text of the current value, so this must run after any
		// setValue or changeEntries for the summaries to stay in step.
		mColor.setSummary(mColor.getEntry());
		mResolution.setSummary(mResolution.getEntry());
		mFileType.setSummary(mFileType.getEntry());
		mPaperFace.setSummary(mPaperFace.getEntry());
		mPaperPosition.setSummary(mPaperPosition.getEntry());
		mPaperLocation.setSummary(mPaperLocation.getEntry());
		mReadSize.setSummary(mReadSize.getEntry());
		mReadLocation.setSummary(mReadLocation.getEntry());
	}
}
