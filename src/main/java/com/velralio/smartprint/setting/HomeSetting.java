/*
 * Reads and writes print settings kept in the private SharedPreferences file "homePrefs". Most
 * numeric settings are stored as strings and parsed to int by their getters with Integer.valueOf,
 * so a value saved through such a setter has to be a decimal integer string. getPropertyText and
 * getNewPropertyText turn stored numbers into display labels by indexing string-array resources.
 * Every setter writes through one editor created in the constructor and commits before it returns.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首页设置
 *
 */
public class HomeSetting {

	/**
	 * 日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(HomeSetting.class);
	/**
	 * Context from MyApplication.getInstance(), so an instance can be created without an Activity
	 * or View.
	 */
	private Context context;
	/**
	 * Used to look up the string arrays behind the property labels.
	 */
	private Resources res;
	private SharedPreferences settingPrefs;
	/**
	 * One editor shared by all setters; each put is followed straight away by commit, so no edit
	 * is left pending between calls.
	 */
	private SharedPreferences.Editor editPrefs;

	public HomeSetting() {
		// MyApplication.getInstance() must already return a usable context when this runs.
		// Instances open the same "homePrefs" file, so one instance sees values another has
		// committed.
		this.context = MyApplication.getInstance();
		res = context.getResources();
		settingPrefs = context.getSharedPreferences("homePrefs",
				Context.MODE_PRIVATE);
		editPrefs = settingPrefs.edit();
	}

	/**
	 * 获取字符串资源
	 */
	public String getResourceString(int resId) {
		logger.trace("getResourceString(int) - start");

		String returnString = res.getString(resId);
		logger.trace("getResourceString(int) - end");
		return returnString;
	}

	/**
	 * 获取打印属性
	 */
	public String getPropertyText(int resId) {
		logger.trace("getPropertyText(int) - start");

		// property stays null when resId is not one of the listed arrays, or when the colour code
		// has no mapping.
		String property = null;
		String[] array = res.getStringArray(resId);
		switch (resId) {
		// 打印色彩
		case R.array.print_setting_print_color:
			int printColor = getPrintColor();
			// 设置值与数组下标的对应
			switch (printColor) {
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
			default:
				break;
			}
			break;
		// 纸张大小
		case R.array.print_setting_paper_size:
			// For these arrays the stored value is used directly as the index, so it must be
			// within the array's length; for example, paper size 2 shows array[2].
			property = array[getPaperSize()];
			break;
		// 输出方向
		case R.array.print_setting_orientation:
			property = array[getOrientation()];
			break;
		// 双面打印
		case R.array.print_setting_duplex:
			property = array[getDuplex()];
			break;
		// 穿订
		case R.array.print_setting_staple:
			// Staple codes 3 and 4 swap places in the array: stored 3 shows array[4], stored 4
			// shows array[3], and any other code such as 1 shows array[1]. getStaple may read the
			// preferences up to three times here.
			property = array[getStaple() == 3 ? 4 : getStaple() == 4 ? 3 : getStaple()];
			break;
		// 布局
		case R.array.print_setting_layout:
			property = array[getLayout()];
			break;
		// 纸盘
		case R.array.print_setting_tray:
			property = array[getTray()];
			break;
		// 纸张种类
		case R.array.print_setting_paper_type:
			property = array[getPaperType()];
			break;
		// 任务类型
		case R.array.print_setting_job_type:
			property = array[getJobType()];
			break;
		// 打印质量
		case R.array.print_setting_quality:
			property = array[getPrintQuality()];
			break;
		// 字体大小
		case R.array.print_setting_font_size:
			property = array[getFontSize()];
			break;
		default:
			break;
		}

		logger.trace("getPropertyText(int) - end");
		return property;
	}

	public String getNewPropertyText(int resId, int newValue) {
		logger.trace("getNewPropertyText(int, int) - start");

		String[] array = res.getStringArray(resId);
		// newValue is used as the index directly, without the colour or staple remapping that
		// getPropertyText applies, so it must already be an array position.
		String returnString = array[newValue];
		logger.trace("getNewPropertyText(int, int) - end");
		return returnString;
	}

	/**
	 * 获取打印机
	 */
	public String getPrinter() {
		logger.trace("getPrinter() - start");

		// Empty string when no printer has been saved.
		String returnString = settingPrefs.getString("printer", "");
		logger.trace("getPrinter() - end");
		return returnString;
	}

	/**
	 * 设置打印机
	 */
	public void setPrinter(String priter) {
		logger.trace("setPrinter(String) - start");

		editPrefs.putString("printer", priter);
		// commit writes the change before returning; its boolean result is not used.
		editPrefs.commit();

		logger.trace("setPrinter(String) - end");
	}

	/**
	 * 获取穿订
	 */
	public int getStaple() {
		logger.trace("getStaple() - start");

		// Defaults to "0" when unset. Integer.valueOf throws NumberFormatException if the stored
		// string is not numeric.
		String color = settingPrefs.getString("staple", "0");
		int returnint = Integer.valueOf(color);
		logger.trace("getStaple() - end");
		return returnint;
	}

	/**
	 * 设置穿订
	 */
	public void setStaple(String staple) {
		logger.trace("setStaple(String) - start");

		editPrefs.putString("staple", staple);
		editPrefs.commit();

		logger.trace("setStaple(String) - end");
	}

	/**
	 * 获取打印色彩
	 *
	 */
	public int getPrintColor() {
		logger.trace("getPrintColor() - start");

		// The default code 0 maps to the first colour label in getPropertyText.
		String color = settingPrefs.getString("color", "0");
		int returnint = Integer.valueOf(color);
		logger.trace("getPrintColor() - end");
		return returnint;
	}

	/**
	 * 设置打印色彩
	 */
	public void setPrintColor(String color) {
		logger.trace("setPrintColor(String) - start");

		editPrefs.putString("color", color);
		editPrefs.commit();

		logger.trace("setPrintColor(String) - end");
	}

	/**
	 * 获取纸张大小
	 */
	public int getPaperSize() {
		logger.trace("getPaperSize() - start");

		String size = settingPrefs.getString("paperSize", "0");
		int returnint = Integer.valueOf(size);
		logger.trace("getPaperSize() - end");
		return returnint;
	}

	/**
	 * 设置纸张大小
	 */
	public void setPaperSize(String size) {
		logger.trace("setPaperSize(String) - start");

		editPrefs.putString("paperSize", size);
		editPrefs.commit();

		logger.trace("setPaperSize(String) - end");
	}

	/**
	 * 获取输出方向
	 */
	public int getOrientation() {
		logger.trace("getOrientation() - start");

		// The default 0 doubles as the array index in getPropertyText, so an unset orientation
		// shows the first label; the same holds for duplex, layout, tray, paper type, job type and
		// quality.
		String orientation = settingPrefs.getString("orientation", "0");
		int returnint = Integer.valueOf(orientation);
		logger.trace("getOrientation() - end");
		return returnint;
	}

	/**
	 * 设置输出方向
	 */
	public void setOrientation(String orientation) {
		logger.trace("setOrientation(String) - start");

		editPrefs.putString("orientation", orientation);
		editPrefs.commit();

		logger.trace("setOrientation(String) - end");
	}

	/**
	 * 获取双面打印
	 */
	public int getDuplex() {
		logger.trace("getDuplex() - start");

		String duplex = settingPrefs.getString("duplex", "0");
		int returnint = Integer.valueOf(duplex);
		logger.trace("getDuplex() - end");
		return returnint;
	}

	/**
	 * 设置双面打印
	 */
	public void setDuplex(String duplex) {
		logger.trace("setDuplex(String) - start");

		editPrefs.putString("duplex", duplex);
		editPrefs.commit();

		logger.trace("setDuplex(String) - end");
	}

	/**
	 * 获取布局
	 */
	public int getLayout() {
		logger.trace("getLayout() - start");

		String layout = settingPrefs.getString("layout", "0");
		int returnint = Integer.valueOf(layout);
		logger.trace("getLayout() - end");
		return returnint;
	}

	/**
	 * 设置布局
	 */
	public void setLayout(String layout) {
		logger.trace("setLayout(String) - start");

		editPrefs.putString("layout", layout);
		editPrefs.commit();

		logger.trace("setLayout(String) - end");
	}

	/**
	 * 获取纸盘
	 */
	public int getTray() {
		logger.trace("getTray() - start");

		String tray = settingPrefs.getString("tray", "0");
		int returnint = Integer.valueOf(tray);
		logger.trace("getTray() - end");
		return returnint;
	}

	/**
	 * 设置纸盘
	 */
	public void setTray(String tray) {
		logger.trace("setTray(String) - start");

		editPrefs.putString("tray", tray);
		editPrefs.commit();

		logger.trace("setTray(String) - end");
	}

	/**
	 * 获取纸张种类
	 */
	public int getPaperType() {
		logger.trace("getPaperType() - start");

		String paperType = settingPrefs.getString("paperType", "0");
		int returnint = Integer.valueOf(paperType);
		logger.trace("getPaperType() - end");
		return returnint;
	}

	/**
	 * 设置纸张种类
	 */
	public void setPaperType(String type) {
		logger.trace("setPaperType(String) - start");

		editPrefs.putString("paperType", type);
		editPrefs.commit();

		logger.trace("setPaperType(String) - end");
	}

	/**
	 * 获取任务类型
	 */
	public int getJobType() {
		logger.trace("getJobType() - start");

		String jobType = settingPrefs.getString("jobType", "0");
		// EditTextPreferenceForUser compares this with 1 to decide whether an empty entry shows
		// the user ID alert.
		int returnint = Integer.valueOf(jobType);
		logger.trace("getJobType() - end");
		return returnint;
	}

	/**
	 * 设置任务类型
	 */
	public void setJobType(String type) {
		logger.trace("setJobType(String) - start");

		editPrefs.putString("jobType", type);
		editPrefs.commit();

		logger.trace("setJobType(String) - end");
	}

	/**
	 * 获取打印质量
	 */
	public int getPrintQuality() {
		logger.trace("getPrintQuality() - start");

		String quality = settingPrefs.getString("quality", "0");
		int returnint = Integer.valueOf(quality);
		logger.trace("getPrintQuality() - end");
		return returnint;
	}

	/**
	 * 设置打印质量
	 */
	public void setPrintQuality(String quality) {
		logger.trace("setPrintQuality(String) - start");

		editPrefs.putString("quality", quality);
		editPrefs.commit();

		logger.trace("setPrintQuality(String) - end");
	}

	/**
	 * 获取字体大小
	 */
	public int getFontSize() {
		logger.trace("getFontSize() - start");

		// Unlike the other numeric settings, font size defaults to "1", so an unset value shows
		// the second font-size label.
		String fontSize = settingPrefs.getString("fontSize", "1");
		int returnint = Integer.valueOf(fontSize);
		logger.trace("getFontSize() - end");
		return returnint;
	}

	/**
	 * 设置字体大小
	 */
	public void setFontSize(String size) {
		logger.trace("setFontSize(String) - start");

		editPrefs.putString("fontSize", size);
		editPrefs.commit();

		logger.trace("setFontSize(String) - end");
	}

	/**
	 * from restore
	 */
	public String getFromForPage() {
		logger.trace("getFromForPage() - start");

		// The page start is returned as a string, not parsed, and defaults to "1"; the key names
		// "from" and "to" match those EditTextPreferenceForTo reads from its preference storage.
		String returnString = settingPrefs.getString("from", "1");
		logger.trace("getFromForPage() - end");
		return returnString;
	}

	/**
	 * from save
	 */
	public void setFromForPage(String from) {
		logger.trace("setFromForPage(String) - start");

		editPrefs.putString("from", from);
		editPrefs.commit();

		logger.trace("setFromForPage(String) - end");
	}

	/**
	 * to restore
	 */
	public String getToForPage() {
		logger.trace("getToForPage() - start");

		// Also defaults to "1", so with nothing saved both ends of the range read as "1".
		String returnString = settingPrefs.getString("to", "1");
		logger.trace("getToForPage() - end");
		return returnString;
	}

	/**
	 * to save
	 */
	public void setToForPage(String to) {
		logger.trace("setToForPage(String) - start");

		editPrefs.putString("to", to);
		editPrefs.commit();

		logger.trace("setToForPage(String) - end");
	}

	/**
	 * restore
	 */
	public int getCopies() {
		logger.trace("getCopies() - start");

		// Stored as a string but returned as an int, with a default of 1.
		String copies = settingPrefs.getString("copies", "1");
		int returnint = Integer.valueOf(copies);
		logger.trace("getCopies() - end");
		return returnint;
	}

	/**
	 * save
	 */
	public void setCopies(String number) {
		logger.trace("setCopies(String) - start");

		editPrefs.putString("copies", number);
		editPrefs.commit();

		logger.trace("setCopies(String) - end");
	}

	/**
	 * restore
	 */
	public String getUser() {
		logger.trace("getUser() - start");

		// Empty string when unset.
		String returnString = settingPrefs.getString("user", "");
		logger.trace("getUser() - end");
		return returnString;
	}

	/**
	 * save
	 */
	public void setUser(String user) {
		logger.trace("setUser(String) - start");

		editPrefs.putString("user", user);
		editPrefs.commit();

		logger.trace("setUser(String) - end");
	}

	/**
	 * restore
	 */
	public String getPassword() {
		logger.trace("getPassword() - start");

		String returnString = settingPrefs.getString("password", "");
		logger.trace("getPassword() - end");
		return returnString;
	}

	/**
	 * save
	 */
	public void setPassword(String pwd) {
		logger.trace("setPassword(String) - start");

		editPrefs.putString("password", pwd);
		editPrefs.commit();

		logger.trace("setPassword(String) - end");
	}

	/**
	 * restore
	 */
	public boolean getTwoColor() {
		logger.trace("getTwoColor() - start");

		// Boolean flags are stored with putBoolean rather than as strings and default to false
		// here.
		boolean returnboolean = settingPrefs.getBoolean("checkboxTwoColor",
				false);
		logger.trace("getTwoColor() - end");
		return returnboolean;
	}

	/**
	 * save
	 */
	public void setTwoColor(boolean twoColor) {
		logger.trace("setTwoColor(boolean) - start");

		editPrefs.putBoolean("checkboxTwoColor", twoColor);
		editPrefs.commit();

		logger.trace("setTwoColor(boolean) - end");
	}

	/**
	 * restore
	 */
	public boolean getAuther() {
		logger.trace("getAuther() - start");

		boolean returnboolean = settingPrefs
				.getBoolean("checkboxAuther", false);
		logger.trace("getAuther() - end");
		return returnboolean;
	}

	/**
	 * save
	 */
	public void setAuther(boolean auther) {
		logger.trace("setAuther(boolean) - start");

		editPrefs.putBoolean("checkboxAuther", auther);
		editPrefs.commit();

		logger.trace("setAuther(boolean) - end");
	}

	/**
	 * restore
	 */
	public String getUserCode() {
		logger.trace("getUserCode() - start");

		String returnString = settingPrefs.getString("userCode", "");
		logger.trace("getUserCode() - end");
		return returnString;
	}

	/**
	 * save
	 */
	public void setUserCode(String userCode) {
		logger.trace("setUserCode(String) - start");

		editPrefs.putString("userCode", userCode);
		editPrefs.commit();

		logger.trace("setUserCode(String) - end");
	}

	/**
	 * restore
	 */
	public String getLoginName() {
		logger.trace("getLoginName() - start");

		// Login name and login password use keys separate from "user" and "password", so changing
		// one pair leaves the other unchanged.
		String returnString = settingPrefs.getString("loginName", "");
		logger.trace("getLoginName() - end");
		return returnString;
	}

	/**
	 * save
	 */
	public void setLoginName(String loginName) {
		logger.trace("setLoginName(String) - start");

		editPrefs.putString("loginName", loginName);
		editPrefs.commit();

		logger.trace("setLoginName(String) - end");
	}

	/**
	 * restore
	 */
	public String getLoginPassword() {
		logger.trace("getLoginPassword() - start");

		String returnString = settingPrefs.getString("loginPassword", "");
		logger.trace("getLoginPassword() - end");
		return returnString;
	}

	/**
	 * save
	 */
	public void setLoginPassword(String pwd) {
		logger.trace("setLoginPassword(String) - start");

		editPrefs.putString("loginPassword", pwd);
		editPrefs.commit();

		logger.trace("setLoginPassword(String) - end");
	}

	public boolean getForcedRegist() {
		// Unlike the other flags this one defaults to true. The key string "checkboxForcerdRegist"
		// must be used exactly as written wherever it is read or written.
		return settingPrefs.getBoolean("checkboxForcerdRegist",true);
	}

	public void setForcedRegist(boolean forcedRegist) {
		// Writes the same key that getForcedRegist reads and commits straight away.
		editPrefs.putBoolean("checkboxForcerdRegist", forcedRegist);
		editPrefs.commit();
	}
}
