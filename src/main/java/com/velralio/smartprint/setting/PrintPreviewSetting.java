/*
 * Stores print settings for preview in the private preferences file previewPrefs and turns the
 * stored numeric values into display text. setPreviewSetting copies the printer and twelve numeric
 * settings from HomeSetting into this file; after that the getters read the preview copy, and the
 * setters change it without touching HomeSetting. Each value is kept as a String and parsed to int
 * on read, with a default when absent, and every setter commits at once. getPropertyText maps a
 * string-array resource to the stored value, remapping color and staple codes and validating paper
 * size, while getShowColor picks the color to show.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.print.DeviceInfo;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プリントのプレビュープリファレンス情報を取得、設定する機能を持つクラスです。
 */
public class PrintPreviewSetting {

	private static final Logger logger = LoggerFactory.getLogger(PrintPreviewSetting.class);

	private Context context;
	/**
	 * Source of the values copied by setPreviewSetting.
	 */
	private HomeSetting homeSetting;
	private Resources res;
	private SharedPreferences settingPrefs;
	/**
	 * One editor is kept for the object's life; each setter puts a single key and commits it
	 * synchronously.
	 */
	private SharedPreferences.Editor editPrefs;

	/**
	 * コンストラクタ
	 */
	public PrintPreviewSetting() {
		// The context comes from the application singleton, so the object can be built without one
		// being passed in.
		context = MyApplication.getInstance();
		homeSetting = new HomeSetting();
		res = context.getResources();
		// MODE_PRIVATE file named previewPrefs; getPreviewPrefsFile builds the path of this same
		// file.
		settingPrefs = context.getSharedPreferences("previewPrefs",Context.MODE_PRIVATE);
		editPrefs = settingPrefs.edit();
	}

	/**
	 * プリファレンス値に対応する表示テキストを取得します。
	 * @param attribute プリファレンスの属性
	 * @return String
	 */
	public String getPropertyText(int attribute) {
		// Without a handler, an out-of-range paper size still falls back to valid text, but no one
		// is told the corrected value.
		return getPropertyText(attribute, null);
	}
	/**
	 * プリファレンス値に対応する表示テキストを取得します。
	 * @param attribute プリファレンスの属性
	 * @param handler 検証ハンドラ
	 * @return String
	 */
	public String getPropertyText(int attribute, ValidationHandler handler) {
		logger.trace("getPropertyText(int) - start");

		String property = null;
		// attribute both loads the array and chooses the branch; an ID not listed below leaves the
		// result null.
		String[] array = res.getStringArray(attribute);
		switch (attribute) {
		case R.array.print_setting_paper_size:
		case R.array.print_setting_wide_support_paper_size:
			// Both paper size arrays read the same stored index, which validate checks against the
			// array length, falling back to position 0.
			property = validate("paperSize", array, getPaperSize(), 0, handler);
			break;
		case R.array.print_setting_print_color:
			// Stored color codes are not array positions: 0 and 1 map to themselves, 3 to 3, 4 to
			// 2 and 5 to 4; any other code matches no case and the text stays null.
			switch (getPrintColor()) {
			case 0:
				property = array[0];
				break;
			case 1:
				property = array[1];
				break;
			case 3:
				property = array[3];
				break;
			case 4:
				property = array[2];
				break;
			case 5:
				property = array[4];
				break;
			}
			break;
		case R.array.print_setting_orientation:
			// Here and in the branches below, the stored value is used as the array index with no
			// range check, so a value outside the array throws ArrayIndexOutOfBoundsException.
			property = array[getOrientation()];
			break;
		case R.array.print_setting_duplex:
			property = array[getDuplex()];
			break;
		case R.array.print_setting_layout:
			property = array[getLayout()];
			break;
		case R.array.print_setting_tray:
			property = array[getTray()];
			break;
		case R.array.print_setting_paper_type:
			property = array[getPaperType()];
			break;
		case R.array.print_setting_job_type:
			property = array[getJobType()];
			break;
		case R.array.print_setting_quality:
			property = array[getPrintQuality()];
			break;
		case R.array.print_setting_font_size:
			property = array[getFontSize()];
			break;
		case R.array.print_setting_staple:
			// Staple codes 3 and 4 swap places: 3 shows array[4] and 4 shows array[3]; codes 0 to
			// 2 and 5 keep their index, and any other code leaves null.
			switch (getStaple()) {
			case 0:
				property = array[0];
				break;
			case 1:
				property = array[1];
				break;
			case 2:
				property = array[2];
				break;
			case 3:
				property = array[4];
				break;
			case 4:
				property = array[3];
				break;
			case 5:
				property = array[5];
				break;
			}
			break;
		}

		logger.trace("getPropertyText(int) - end");
		return property;
	}

	/**
	 * 選択された値に対応する表示テキストを取得します。
	 * @param attribute プリファレンスの属性
	 * @param which 選択された値
	 * @return String
	 */
	public String getNewPropertyText(int attribute, int which) {
		logger.trace("getNewPropertyText(int, int) - start");

		String[] array = res.getStringArray(attribute);
		// which is used as the array position directly, without the remapping getPropertyText
		// applies to color and staple codes.
		String returnString = array[which];

		logger.trace("getNewPropertyText(int, int) - end");
		return returnString;
	}

	/**
	 * プリンタの値を取得します。
	 * @return String
	 */
	public String getPrinter() {
		logger.trace("getPrinter() - start");

		// An empty string is returned when no printer has been stored.
		String returnString = settingPrefs.getString("printer", "");

		logger.trace("getPrinter() - end");
		return returnString;
	}

	/**
	 * プリンタを設定します。
	 * @param priter プリンタ
	 */
	public void setPrinter(String priter) {
		logger.trace("setPrinter(String) - start");

		editPrefs.putString("printer", priter);
		// commit writes synchronously and returns a success flag, which is not checked here.
		editPrefs.commit();

		logger.trace("setPrinter(String) - end");
	}

	/**
	 * ステープルの値を取得します。
	 * @return int
	 */
	public int getStaple() {
		logger.trace("getStaple() - start");

		String color = settingPrefs.getString("staple", "0");
		// Integer.valueOf throws NumberFormatException if the stored string is not a decimal
		// integer; the same holds for every int getter in this class.
		int returnint = Integer.valueOf(color);

		logger.trace("getStaple() - end");
		return returnint;
	}

	/**
	 * ステープルを設定します。
	 * @param staple ステープル
	 */
	public void setStaple(String staple) {
		logger.trace("setStaple(String) - start");

		editPrefs.putString("staple", staple);
		editPrefs.commit();

		logger.trace("setStaple(String) - end");
	}

	/**
	 * 印刷色の値を取得します。
	 * @return int
	 */
	public int getPrintColor() {
		logger.trace("getPrintColor() - start");

		String color = settingPrefs.getString("color", "0");
		int returnint = Integer.valueOf(color);

		logger.trace("getPrintColor() - end");
		return returnint;
	}

	/**
	 * 印刷色を設定します。
	 * @param color 印刷色
	 */
	public void setPrintColor(String color) {
		logger.trace("setPrintColor(String) - start");

		editPrefs.putString("color", color);
		editPrefs.commit();

		logger.trace("setPrintColor(String) - end");
	}

	/**
	 * 表示色の値を取得します。
	 * @return int
	 */
	public int getShowColor() {
		logger.trace("getShowColor() - start");

		int returnint;
		// twoColor ends true only if the home setting enables it, the default language is Japanese
		// and the preview device loads with rpcs equal to 1; each later step can only clear it.
		boolean twoColor = new HomeSetting().getTwoColor();

		if (twoColor){
			twoColor = false;
			String lang = Locale.getDefault().getLanguage();
			// 言語設定が日本語の場合のみ2色表示とする。
			if (Locale.JAPAN.getLanguage().equals(lang) ||
					Locale.JAPANESE.getLanguage().equals(lang)){
				twoColor = true;
			}
		}

		if (twoColor){
			// プレビュー対象のプリンター情報を読み込む。
			DeviceInfo device = DeviceInfo.loadDefaultDevice("preview_device");
			// With no stored preview device, two-color display is off.
			if (device == null){
				twoColor = false;
			}else{
				if (device.rpcs == 1){
					twoColor = true;
				}else{
					twoColor = false;
				}
			}
		}
		String colorStr;
		if (twoColor){
			// Separate overrides are kept for two-color and normal display, so one mode never
			// reads the other's value; "-1" means no override is stored.
			colorStr = settingPrefs.getString("TWO_COLOR_ON", "-1");
		}else{
			colorStr = settingPrefs.getString("TWO_COLOR_OFF", "-1");
		}

		// Without an override the print color is used: a stored print color 4 is returned as 4 in
		// two-color mode but becomes 0 otherwise, while 0 and 1 pass through unchanged.
		if (!"-1".equals(colorStr)){
			returnint = Integer.valueOf(colorStr);
		}else{
			returnint = getPrintColor();

			if (!twoColor){
				// 2色表示しない場合、0と1以外は0とする。
				if (returnint != 0 && returnint != 1){
					returnint = 0;
				}
			}
		}

		logger.trace("getShowColor() - end");
		return returnint;
	}

	/**
	 * 用紙サイズの値を取得します。
	 * @return int
	 */
	public int getPaperSize() {
		logger.trace("getPaperSize() - start");

		String size = settingPrefs.getString("paperSize", "0");
		int returnint = Integer.valueOf(size);

		logger.trace("getPaperSize() - end");
		return returnint;
	}

	/**
	 * 用紙サイズを設定します。
	 * @param paperSize 用紙サイズ
	 */
	public void setPaperSize(String paperSize) {
		logger.trace("setPaperSize(String) - start");

		editPrefs.putString("paperSize", paperSize);
		editPrefs.commit();

		logger.trace("setPaperSize(String) - end");
	}

	/**
	 * 用紙の向きの値を取得します。
	 * @return int
	 */
	public int getOrientation() {
		logger.trace("getOrientation() - start");

		String orientation = settingPrefs.getString("orientation", "0");
		int returnint = Integer.valueOf(orientation);

		logger.trace("getOrientation() - end");
		return returnint;
	}

	/**
	 * 用紙の向きを設定します。
	 * @param orientation 用紙の向き
	 */
	public void setOrientation(String orientation) {
		logger.trace("setOrientation(String) - start");

		editPrefs.putString("orientation", orientation);
		editPrefs.commit();

		logger.trace("setOrientation(String) - end");
	}

	/**
	 * 両面印刷の値を取得します。
	 * @return int
	 */
	public int getDuplex() {
		logger.trace("getDuplex() - start");

		String duplex = settingPrefs.getString("duplex", "0");
		int returnint = Integer.valueOf(duplex);

		logger.trace("getDuplex() - end");
		return returnint;
	}

	/**
	 * 両面印刷を設定します。
	 * @param duplex 両面印刷
	 */
	public void setDuplex(String duplex) {
		logger.trace("setDuplex(String) - start");

		editPrefs.putString("duplex", duplex);
		editPrefs.commit();

		logger.trace("setDuplex(String) - end");
	}

	/**
	 * レイアウトの値を取得します。
	 * @return int
	 */
	public int getLayout() {
		logger.trace("getLayout() - start");

		String layout = settingPrefs.getString("layout", "0");
		int returnint = Integer.valueOf(layout);

		logger.trace("getLayout() - end");
		return returnint;
	}

	/**
	 * レイアウトを設定します。
	 * @param layout レイアウト
	 */
	public void setLayout(String layout) {
		logger.trace("setLayout(String) - start");

		editPrefs.putString("layout", layout);
		editPrefs.commit();

		logger.trace("setLayout(String) - end");
	}

	/**
	 * トレイの値を取得します。
	 * @return int
	 */
	public int getTray() {
		logger.trace("getTray() - start");

		String color = settingPrefs.getString("tray", "0");
		int returnint = Integer.valueOf(color);

		logger.trace("getTray() - end");
		return returnint;
	}

	/**
	 * トレイを設定します。
	 * @param tray トレイ
	 */
	public void setTray(String tray) {
		logger.trace("setTray(String) - start");

		editPrefs.putString("tray", tray);
		editPrefs.commit();

		logger.trace("setTray(String) - end");
	}

	/**
	 * 用紙タイプの値を取得します。
	 * @return int
	 */
	public int getPaperType() {
		logger.trace("getPaperType() - start");

		String paperType = settingPrefs.getString("paperType", "0");
		int returnint = Integer.valueOf(paperType);

		logger.trace("getPaperType() - end");
		return returnint;
	}

	/**
	 * 用紙タイプを設定します。
	 * @param paperType 用紙タイプ
	 */
	public void setPaperType(String paperType) {
		logger.trace("setPaperType(String) - start");

		editPrefs.putString("paperType", paperType);
		editPrefs.commit();

		logger.trace("setPaperType(String) - end");
	}

	/**
	 * ジョブタイプの値を取得します。
	 * @return int
	 */
	public int getJobType() {
		logger.trace("getJobType() - start");

		String jobType = settingPrefs.getString("jobType", "0");
		int returnint = Integer.valueOf(jobType);

		logger.trace("getJobType() - end");
		return returnint;
	}

	/**
	 * ジョブタイプを設定します。
	 * @param jobType ジョブタイプ
	 */
	public void setJobType(String jobType) {
		logger.trace("setJobType(String) - start");

		editPrefs.putString("jobType", jobType);
		editPrefs.commit();

		logger.trace("setJobType(String) - end");
	}

	/**
	 * 印刷品質の値を取得します。
	 * @return int
	 */
	public int getPrintQuality() {
		logger.trace("getPrintQuality() - start");

		String quality = settingPrefs.getString("quality", "0");
		int returnint = Integer.valueOf(quality);

		logger.trace("getPrintQuality() - end");
		return returnint;
	}

	/**
	 * 印刷品質を設定します。
	 * @param quality 印刷品質
	 */
	public void setPrintQuality(String quality) {
		logger.trace("setPrintQuality(String) - start");

		editPrefs.putString("quality", quality);
		editPrefs.commit();

		logger.trace("setPrintQuality(String) - end");
	}

	/**
	 * テキストサイズの値を取得します。
	 * @return int
	 */
	public int getFontSize() {
		logger.trace("getFontSize() - start");

		// Font size defaults to 1, unlike most int settings here, which default to 0.
		String fontSize = settingPrefs.getString("fontSize", "1");
		int returnint = Integer.valueOf(fontSize);

		logger.trace("getFontSize() - end");
		return returnint;
	}

	/**
	 * テキストサイズを設定します。
	 * @param fontSize テキストサイズ
	 */
	public void setFontSize(String fontSize) {
		logger.trace("setFontSize(String) - start");

		editPrefs.putString("fontSize", fontSize);
		editPrefs.commit();

		logger.trace("setFontSize(String) - end");
	}

	/**
	 * 開始ページの値を取得します。
	 * @return String
	 */
	public String getFromForPage() {
		logger.trace("getFromForPage() - start");

		// Page bounds are returned as unparsed Strings; both default to 1.
		String returnString = settingPrefs.getString("from", "1");

		logger.trace("getFromForPage() - end");
		return returnString;
	}

	/**
	 * 開始ページを設定します。
	 * @param from 開始ページ
	 */
	public void setFromForPage(String from) {
		logger.trace("setFromForPage(String) - start");

		editPrefs.putString("from", from);
		editPrefs.commit();

		logger.trace("setFromForPage(String) - end");
	}

	/**
	 * 終了ページの値を取得します。
	 * @return String
	 */
	public String getToForPage() {
		logger.trace("getToForPage() - start");

		String returnString = settingPrefs.getString("to", "1");

		logger.trace("getToForPage() - end");
		return returnString;
	}

	/**
	 * 終了ページを設定します。
	 * @param to 終了ページ
	 */
	public void setToForPage(String to) {
		logger.trace("setToForPage(String) - start");

		editPrefs.putString("to", to);
		editPrefs.commit();

		logger.trace("setToForPage(String) - end");
	}

	/**
	 * コピー枚数を取得します。
	 * @return int
	 */
	public int getCopies() {
		logger.trace("getCopies() - start");

		String copies = settingPrefs.getString("copies", "1");
		int returnint = Integer.valueOf(copies);

		logger.trace("getCopies() - end");
		return returnint;
	}

	/**
	 * コピー枚数を設定します。
	 * @param copies コピー枚数
	 */
	public void setCopies(String copies) {
		logger.trace("setCopies(String) - start");

		editPrefs.putString("copies", copies);
		editPrefs.commit();

		logger.trace("setCopies(String) - end");
	}

	/**
	 * プレビューの設定をします。
	 */
	public void setPreviewSetting(){
		logger.trace("setPreviewSetting() - start");

		// Values are written in this order, each with its own commit, so an exception midway
		// leaves earlier keys updated and later ones as they were; the page bounds from and to are
		// not copied.
		setCopies("" + homeSetting.getCopies());
		setDuplex("" + homeSetting.getDuplex());
		setFontSize("" + homeSetting.getFontSize());
		setTray("" + homeSetting.getTray());
		setJobType("" + homeSetting.getJobType());
		setLayout("" + homeSetting.getLayout());
		setOrientation("" + homeSetting.getOrientation());
		setPaperSize("" + homeSetting.getPaperSize());
		setPaperType("" + homeSetting.getPaperType());
		setPrintColor("" + homeSetting.getPrintColor());
		setPrinter(homeSetting.getPrinter());
		setPrintQuality("" + homeSetting.getPrintQuality());
		setStaple(String.valueOf(homeSetting.getStaple()));

		logger.trace("setPreviewSetting() - end");
	}

	/**
	 * プレビュー設定のプリファレンスファイルを取得します。
	 * @return File
	 */
	public File getPreviewPrefsFile(){
		logger.trace("getPreviewPrefsFile() - start");

		// The path joins dataDir with the standard shared_prefs folder and file name; the file is
		// neither created nor checked here.
		File returnFile = new File(context.getApplicationInfo().dataDir, "shared_prefs/previewPrefs.xml");

		logger.trace("getPreviewPrefsFile() - end");
		return returnFile;
	}

	// ------------------------------------------------------------
	//    private methods
	// ------------------------------------------------------------
	/**
	 * プリファレンスから取得した値を検証します。
	 * @param prefsKey プリファレンスのキー
	 * @param entries テキスト配列
	 * @param currentValue 選択された位置
	 * @param defaultValue テキスト配列のデフォルト位置
	 * @param handler 検証ハンドラー
	 * @return 選択されたテキストが返却されます。
	 */
	private String validate(String prefsKey, String[] entries,int currentValue, int defaultValue, ValidationHandler handler) {
		// Out-of-range values are corrected: with 5 entries, a stored 7 fails the length check and
		// uses defaultValue, while -1 passes the check but throws on indexing and falls back to 0.
		String str;
		boolean needFix = false;
		int fixedValue = currentValue;
		try {
			if (currentValue < entries.length) {
				str = entries[currentValue];
			} else {
				needFix = true;
				fixedValue = defaultValue;
				str = entries[fixedValue];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			needFix = true;
			fixedValue = 0;
			str = entries[fixedValue];
		}
		// The handler hears only about corrected values, receiving the key, the text returned and
		// the corrected index as a String, which a caller can write back with the matching setter.
		if (needFix && handler != null) {
			handler.onValidated(prefsKey, str, String.valueOf(fixedValue));
		}
		return str;
	}

	// ------------------------------------------------------------
	//    public interface
	// ------------------------------------------------------------

	public interface ValidationHandler {
		/**
		 * Called by validate only when the stored value was out of range.
		 */
		public void onValidated(String prefsKey, String str, String fixedVal);
	}
}
