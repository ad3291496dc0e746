/*
 * Collects app-usage analytics on Android and posts them in batches over HTTP. The static entry
 * points forward to one lazily created singleton, and all of them except the setters do nothing
 * while debug mode is on. initAppTrack must run first: it loads preferences, device details, the
 * channel and per-key counters, then emits lifecycle events (new user, session, current day, week,
 * month, year, active, return). Every event ends in the Boolean overload of _trackEvent, which
 * appends the channel and version, queues the string in _eventList and restarts a one-shot timer,
 * so a burst of events goes out as one POST. Recent event names form the e_path field of later
 * events.
 */
package com.s1.eventstrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * @description DSTrackAPI Object
 *
 */
public class DSTrackAPI {
	
	/**
	 * Stored under track_sdk_version; when that stored value is missing at init, the year, month
	 * and week events are sent again.
	 */
	private static final String DSTRACKVERSION_STRING = "1.1.0";
	
	/**
	 * Threshold in inclusive days since the last open; for example, last open on epoch day 100 and
	 * now on day 113 gives 113-100+1 = 14, which sends a return event.
	 */
	private static final Integer RETURN_USER_INTERVAL = 14;
	/**
	 * Compared with equality, so only the third open of a calendar day sends the active event, and
	 * later opens that day do not resend it.
	 */
	private static final Integer ACTIVE_USER_OPEN_COUNT = 3;
	
	private static final String CONTYPE_STRING = "http";
	private static final String DOMAIN_STRING = "tracker.example:90";
	private static final String POST_METHOD_STRING = "c";
	
	/**
	 * Separates queued events in the POST body and is join's fallback separator.
	 */
	private static final String DEFAULT_JOIN_SEPARATOR = ";";
	
	/**
	 * Cap on _eventHistory; _addEventKey removes the oldest entries before adding once this size
	 * is reached.
	 */
	private static final Integer MAX_EVENT_HISTORY_COUNT = 10;
	
	private static DSTrackAPI instance = null;
	/**
	 * Pending event strings. Callers add to it and the timer thread drains it, so each access
	 * synchronizes on the list itself.
	 */
	private List<String> _eventList = new ArrayList<String>();
	/**
	 * Recent distinct event names, seeded with "start", that form the e_path field.
	 */
	private List<String> _eventHistory = new ArrayList<String>();
	/**
	 * Counts names actually appended to the history since the last init and is reported by the end
	 * event.
	 */
	private Integer _totalEventCount = 0;
	/**
	 * Quiet period in milliseconds before queued events are posted; each new event restarts it.
	 */
	private long _delay = 1000;
	/**
	 * One timer thread serves all posts; task holds the single pending post so it can be
	 * cancelled.
	 */
	private Timer timer = new Timer();
	private TimerTask task = null;
	private SharedPreferences prefernecces = null;
	private boolean canReadWriteSDCard = false;
	private boolean isInDebugMode = false;
	
	/**
	 * These four indexes are 1-based counts since the first open, set during init, and they stay
	 * at 1 on a first open.
	 */
	private Integer day_index = 1;
	private Integer week_index = 1;
	private Integer month_index = 1;
	private Integer year_index = 1;
	
	/**
	 * Random 8-character id, persisted under short_uuid and shared by all analysis keys.
	 */
	private String shortUUID = "UNDEFINE";
	private String brandString = "UNDEFINE";
	private String modelString = "UNDEFINE";
	private String newModelString = "UNDEFINE";
	private String versionString = "UNDEFINE";
	private String displayString = "UNDEFINE";
	private String networkTypeString = "UNDEFINE";
	private String channelString = "UNDEFINE";
	private String version_nameString = "UNDEFINE";
	
	/**
	 * Preference key names; init prefixes the first four with the analysis key.
	 */
	private String first_open = "first_open";
	private String last_open = "last_open";
	private String open_index = "open_index";
	private String today_index = "today_index";
	private String last_city = "last_city";
	private String shortuuid_str = "short_uuid";
	private String track_sdk_version = "track_sdk_version";
	
	private String prefixString = "";
	private boolean isAddingPrefix = false;
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	private static synchronized DSTrackAPI getInstance()
	{
		if(instance == null)
		{
			instance = new DSTrackAPI();
		}
		return instance;
	}
	
	/**
	 * Set if the track sdk is running on debug mode. The default value is false.
	 * 
	 * 设置是否在调试模式中运行Track, 默认为false.
	 * 
	 * @param debugmode
	 *     if set to true. Any Track related data won't be send to the Server.
	 */
	public static void setDebugMode(boolean debugmode)
	{
		getInstance()._setDebugMode(debugmode);
	}
	
	/**
	 * If set isPrefix to true. The prefix value will be insert before event key. 
	 * For example, if we set eventKey to "event1" and set prefixString to "prefix_".
	 * The event key recorded by tbe track with be "prefix_event1".
	 * 
	 * 设置在event key是否添加前缀, 如果prefix设为true， eventKey会以prefixString作为前缀进行记录。
	 * 例如需要添加一个eventKey为"event1"的事件，prefixString设为"prefix_"，
	 * 在track服务器端实际记录的eventKey会成为"prefix_event1".
	 * 
	 * @param isPrefix
	 *         if set to true, the data in the prefixString will be insert
	 *         before each event key for tracing. 
	 * @param prefixString
	 *          the prefix you use.
	 */
	public static void setCustomEventPrefix(boolean isPrefix, String prefixString)
	{
		getInstance()._setCustomEventPrefix(isPrefix, prefixString);
	}
	
	/**
	 * initAppTrack
	 * @param context
	 *     Application Context
	 * @param analysisKey
	 *     Application Track ID
	 * @param channel_id 
	 *     Channel ID
	 * 
	 */
	public static void initAppTrack(Context context, String analysisKey, String channel_id)
	{
		// Because the check runs before init, setDebugMode must be called before initAppTrack to
		// suppress the lifecycle events.
		if(!getInstance()._getDebugMode())
		{
			getInstance()._initAppTrack(context, analysisKey, channel_id);
		}
	}
	
	/**
	 * endAppTrack
	 * @param context
	 *     Application Context
	 * @param analysisKey
	 *     Application Track ID
	 * 
	 */
	public static void endAppTrack(Context context, String analysisKey)
	{
		if(!getInstance()._getDebugMode())
		{
			getInstance()._endAppTrack(context, analysisKey);
		}
	}
	
	/**
	 * trackEvent
	 * @param event_key
	 *     event key
	 * 
	 */
	public static void trackEvent(String event_key)
	{
		if(!getInstance()._getDebugMode())
		{
			if (getInstance()._getIsPrefix())
			{
				// The prefix applies only to events from this public method, not to the lifecycle
				// or payment events.
				getInstance()._trackEvent(getInstance()._getPrefixString().concat(event_key));
			}
			else 
			{
				getInstance()._trackEvent(event_key);
			}
		}
	}
	
	/**
	 * trackEvent
	 * @param event_key
	 *     event key
	 * @param args
	 *     arguments
	 * 
	 */
	public static void trackEvent(String event_key, HashMap<String, String> args)
	{
		if(!getInstance()._getDebugMode())
		{
			if (getInstance()._getIsPrefix())
			{
				getInstance()._trackEvent(getInstance()._getPrefixString().concat(event_key), args);
			}
			else 
			{
				getInstance()._trackEvent(event_key, args);
			}
		}
	}
	
	/**
	 * trackPayment
	 * @param analysisKey
	 *     Application Track ID
	 * @param money
	 *     money
	 * 
	 */
	public static void trackPayment(String analysisKey, String money)
	{
		if(!getInstance()._getDebugMode())
		{
			getInstance()._trackPayment(analysisKey, money);
		}
	}
	
	/**
	 * A negative delay is clamped to 0; the value affects only posts scheduled after the call.
	 */
	public static void setDelayPostTime(long delay)
	{
		getInstance()._setDelayPostTime(delay);
	}
	
	private void _setDebugMode(boolean debugmode)
	{
		isInDebugMode = debugmode;
	}
	
	private boolean _getDebugMode()
	{
		return isInDebugMode;
	}
	
	private boolean _getIsPrefix()
	{
		return isAddingPrefix;
	}
	
	private String _getPrefixString()
	{
		return prefixString;
	}
	
	/**
	 * _setCustomEventPrefix
	 * @param isPrefix
	 *            if set to true, the data in the prefixString will be insert
	 *            before each event key for tracing.
	 * @param prefixString
	 *            the prefix you use.
	 */
	public void _setCustomEventPrefix(boolean isPrefix, String prefixString)
	{
		this.isAddingPrefix = isPrefix;
		this.prefixString = prefixString;
		// A null or empty prefix disables prefixing, so trackEvent never concatenates a null
		// prefix.
		if (this.prefixString == null || this.prefixString.length() == 0)
		{
			this.isAddingPrefix = false;
		}
	}
	
	/**
	 * Writes to the default preferences and mirrors the value to DSPropertiesUtil when external
	 * storage is writable; any exception is printed and ignored.
	 */
	private void _setValue(String name, String value)
	{
		try {
			prefernecces.edit().putString(name, value).apply();
			if (canReadWriteSDCard) {
				DSPropertiesUtil.getInstance().setValue(name, value);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * Preferences win; the external store is consulted only when preferences hold no value. Null
	 * means the key was never stored, which init treats as a first run, while an exception yields
	 * "".
	 */
	private String _getValue(String name)
	{
		String value;
		try {
			value = prefernecces.getString(name, null);
			if (value == null && canReadWriteSDCard) {
				value = DSPropertiesUtil.getInstance().getValue(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}

		return value;
	}

	/**
	 * Flushes the external property store when it is in use.
	 */
	private void _save()
	{
		try {
			prefernecces.edit().commit();
			if (canReadWriteSDCard) {
				DSPropertiesUtil.getInstance().save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void _initAppTrack(Context context, String analysisKey,String channel_id)
	{
		try
		{
			// History and event count are reset on every init, even when the arguments turn out to
			// be null.
			_eventHistory.clear();
			_totalEventCount = 0;
			if(context == null || analysisKey == null)
			{
				return;
			}
			if (prefernecces == null) {

				prefernecces = PreferenceManager
						.getDefaultSharedPreferences(context);
			}
			canReadWriteSDCard = canReadWriteSDCard(context);

			// newURLEncodeString turns a null channel into "", giving "channel=".
			channelString = "channel=".concat(newURLEncodeString(channel_id));
			// Scoping these counters by analysis key keeps separate open counts and dates for each
			// track ID.
			first_open = analysisKey.concat("_first_open");
			last_open = analysisKey.concat("_last_open");
			open_index = analysisKey.concat("_open_index");
			today_index = analysisKey.concat("_today_index");

			last_city = "last_city";
			shortuuid_str = "short_uuid";

			brandString = getDeviceBrand();
			modelString = getDeviceModel();
			newModelString = brandString + "/" + modelString;

			versionString = getDeviceOSVersion();
			displayString = getDisplayMetrics(context);
			networkTypeString = getNetworkType(context);
			version_nameString = getVersionName(context);
			

			// The short id is generated and stored only when no stored one exists.
			shortUUID = _getValue(shortuuid_str);

			if (shortUUID == null) {
				shortUUID = createShortUUID(8);
				_setValue(shortuuid_str, shortUUID);
			}

			_getValue(last_city);

			String first_open_value = _getValue(first_open);

			// No first_open means a new user: _newUserTrack stores the timestamps and counters
			// before the session event, and the day, week, month and year indexes keep their
			// default 1.
			if (first_open_value == null) {
				_newUserTrack(context, analysisKey);
				_currentTrack(context, analysisKey);
				_sessionTrack(context, analysisKey, 1, 1);
				_yearTrack(context, analysisKey);
				_monthTrack(context, analysisKey);
				_weekTrack(context, analysisKey);
			} else {
				String last_open_value = _getValue(last_open);
				String open_index_value = _getValue(open_index);
				String today_index_value = _getValue(today_index);

				// A non-numeric stored counter makes valueOf throw; the outer catch then skips the
				// rest, including _save.
				Integer open_value = Integer.valueOf(open_index_value);
				Integer today_value = Integer.valueOf(today_index_value);

				open_value = open_value + 1; // load current session index

				Long new_value = Long.valueOf(first_open_value);
				Long last_value = Long.valueOf(last_open_value);
				Long now_value = System.currentTimeMillis();

				int millisPerDay = 1000 * 60 * 60 * 24;

				// Days are whole UTC epoch days. For example, first open on epoch day 19000 and
				// now on day 19004 gives 19004-19000+1 = 5; a clock earlier than the first open
				// gives 1.
				int what_day = now_value < new_value ? 1 : (int) (now_value
						/ millisPerDay - new_value / millisPerDay) + 1;

				day_index = what_day;
				// Runs before _currentTrack and _sessionTrack because it sets the week, month and
				// year indexes those events carry.
				_trackWeekMonthYearData(context, analysisKey, channel_id, new_value, last_value,
						now_value);

				// Compares UTC epoch days of now and the last open.
				if (now_value.longValue() / millisPerDay == last_value
						.longValue()
						/ millisPerDay) // in the same day
				{
					today_value = today_value + 1;

					if (today_value == ACTIVE_USER_OPEN_COUNT) {
						_activeTrack(context, analysisKey);
					}

				} else {
					// Inclusive day gap since the last open, or 1 if the clock moved backwards; a
					// new day also resets today's count to 1.
					int interval_day = now_value < last_value ? 1
							: (int) (now_value / millisPerDay - last_value
									/ millisPerDay) + 1;
					today_value = 1;
					_currentTrack(context, analysisKey);

					if (interval_day >= RETURN_USER_INTERVAL) {
						_returnTrack(context, analysisKey);
					}
				}

				// Sent on every non-first open with the incremented open count.
				_sessionTrack(context, analysisKey, open_value, today_value);

				_setValue(first_open, first_open_value);
				_setValue(last_open, String.valueOf(now_value));
				_setValue(open_index, String.valueOf(open_value));
				_setValue(today_index, String.valueOf(today_value));

				String last_city_val = _getValue(last_city);
				if (last_city_val != null) {
					_setValue(last_city, last_city_val);
				}
			}

			// Runs on both paths so values written with _setValue are flushed.
			_save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Computes the year, month and week indexes relative to the first open, and whether each
	 * period changed since the last open; it sends an event for each changed period, or for all
	 * three when the stored SDK version is missing.
	 */
	private void _trackWeekMonthYearData(Context context, String analysisKey, String channel_id,
			Long new_value, Long last_value, Long now_value) {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTimeInMillis(new_value);
		Calendar lastCalendar = Calendar.getInstance();
		lastCalendar.setTimeInMillis(last_value);
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTimeInMillis(now_value);

		Integer new_year = newCalendar.get(Calendar.YEAR);
		Integer last_year = lastCalendar.get(Calendar.YEAR);
		Integer now_year = nowCalendar.get(Calendar.YEAR);

		Integer new_month = newCalendar.get(Calendar.MONTH);
		Integer last_month = lastCalendar.get(Calendar.MONTH);
		Integer now_month = nowCalendar.get(Calendar.MONTH);

		int diff_year = now_year - last_year;
		// For example, first open in year Y and now in Y+1 gives year_index 2.
		year_index = now_year - new_year + 1;

		int diff_month = diff_year * 12 + now_month - last_month;
		// Calendar months are zero-based. First open in month 10 and now in month 1 of the next
		// year gives 1*12+1-10+1 = 4.
		month_index = (now_year - new_year) * 12 + now_month - new_month + 1;

		int millisPerDay = 1000 * 60 * 60 * 24;

		// DAY_OF_WEEK is 1 for Sunday, so these values run 0 to 6, and subtracting one from an
		// epoch day gives the day that opens that week.
		int new_day_of_week = newCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		int last_day_of_week = lastCalendar.get(Calendar.DAY_OF_WEEK) - 1;

		// For example, a last open on Wednesday epoch day 100 (value 3) has its week start on day
		// 97; now on day 104 gives (104-97)/7 = 1, so a week event is sent.
		int diff_week = (int) ((now_value / millisPerDay - (last_value
				/ millisPerDay - last_day_of_week)) / 7);
		week_index = (int) ((now_value / millisPerDay - (new_value
				/ millisPerDay - new_day_of_week)) / 7) + 1;

		String sdk_versionString = _getValue(track_sdk_version);

		// A missing version means the counters were written without this SDK version, so the
		// period events are sent once and the version is stored.
		boolean is_need_init = sdk_versionString == null;

		if (is_need_init) {
			_setValue(track_sdk_version, DSTRACKVERSION_STRING);
			_save();
		}

		if (is_need_init) {
			_yearTrack(context, analysisKey);
			_monthTrack(context, analysisKey);
			_weekTrack(context, analysisKey);
			return;
		}

		if (diff_year != 0) {
			_yearTrack(context, analysisKey);
		}

		if (diff_month != 0) {
			_monthTrack(context, analysisKey);
		}

		if (diff_week != 0) {
			_weekTrack(context, analysisKey);
		}
	}
	
	/**
	 * Sends the new-user event with device details, then seeds the counters that later opens read;
	 * the two timestamps come from separate clock reads.
	 */
	private void _newUserTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey.concat("_new")
				.concat(":")
				.concat("uuid=").concat(shortUUID)
				.concat(",device_model=").concat(newURLEncodeString(newModelString))
				.concat(",os_ver=").concat(newURLEncodeString(versionString))
				.concat(",display=").concat(newURLEncodeString(displayString));

		_trackEvent(event_key, false);

		_setValue(first_open, String.format("%d", System.currentTimeMillis()));
		_setValue(last_open, String.format("%d", System.currentTimeMillis()));
		_setValue(open_index , "1");
		_setValue(today_index , "1");
		_setValue(track_sdk_version , DSTRACKVERSION_STRING);
	}
	
	/**
	 * The session event carries the open counts, day index, short id and network type, and a city
	 * only when one is stored.
	 */
	private void _sessionTrack(Context context, String analysisKey,
			Integer open_value, Integer today_value)
	{
		String session_key = analysisKey.concat("_session");
		String last_city_value = _getValue(last_city);

		String event_key = session_key
				.concat(":")
				.concat("open_index=")
				.concat(String.valueOf(open_value))
				.concat(",today_index=")
				.concat(String.valueOf(today_value))
				.concat(",day_index=")
				.concat(String.valueOf(day_index))
				.concat(",uuid=")
				.concat(shortUUID)
				.concat(",network=")
				.concat(newURLEncodeString(networkTypeString));

		if (last_city_value != null) {
			event_key = event_key.concat(",city=").concat(
					newURLEncodeString(last_city_value));
		}

		_trackEvent(event_key, false);
	}
	
	/**
	 * Sent on the first open of each day. long_uuid joins the device-derived UUID and the short id
	 * with ":", and the combined value is URL-encoded.
	 */
	private void _currentTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey
				.concat("_current")
				.concat(":")
				.concat("day_index=")
				.concat(String.valueOf(day_index))
				.concat(",week_index=")
				.concat(String.valueOf(week_index))
				.concat(",month_index=")
				.concat(String.valueOf(month_index));

		String last_city_value = _getValue(last_city);

		if (last_city_value != null) {
			event_key = event_key.concat(",city=").concat(
					newURLEncodeString(last_city_value));
		}

		if (version_nameString != null) {
			event_key = event_key.concat(",ver=").concat(
					newURLEncodeString(version_nameString));
		}

		event_key = event_key.concat(",long_uuid=").concat(
				newURLEncodeString(getUUID(context).concat(":").concat(
						shortUUID))).concat(",uuid=").concat(shortUUID);

		_trackEvent(event_key, false);

	}
	
	private void _activeTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey
				.concat("_active")
				.concat(":")
				.concat("day_index=")
				.concat(String.valueOf(day_index))
				.concat(",uuid=")
				.concat(shortUUID);
		_trackEvent(event_key, false);
	}
	
	private void _returnTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey.concat("_return").concat(":")
				.concat("uuid=").concat(shortUUID);
		_trackEvent(event_key, false);
	}
	
	/**
	 * The week, month and year events share one layout: the period index, day_index and the short
	 * id.
	 */
	private void _weekTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey.concat("_week").concat(":")
				.concat("week_index=").concat(String.valueOf(week_index))
				.concat(",day_index=").concat(String.valueOf(day_index))
				.concat(",uuid=").concat(shortUUID);
		_trackEvent(event_key, false);
	}
	
	private void _monthTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey.concat("_month").concat(":")
				.concat("month_index=").concat(String.valueOf(month_index))
				.concat(",day_index=").concat(String.valueOf(day_index))
				.concat(",uuid=").concat(shortUUID);
		_trackEvent(event_key, false);
	}
	
	private void _yearTrack(Context context, String analysisKey)
	{
		String event_key = analysisKey.concat("_year").concat(":")
				.concat("year_index=").concat(String.valueOf(year_index))
				.concat(",day_index=").concat(String.valueOf(day_index))
				.concat(",uuid=").concat(shortUUID);
		_trackEvent(event_key, false);
	}
	
	/**
	 * Can run without a prior init, so it loads preferences itself.
	 */
	private void _endAppTrack(Context context, String analysisKey)
	{
		if(context == null || analysisKey == null)
		{
			return;
		}
		if (prefernecces == null) {

			prefernecces = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
		canReadWriteSDCard = canReadWriteSDCard(context);
		String session_end_key = analysisKey.concat("_end");
		long interval_valueLong = 0;
		try
		{
			String last_open = analysisKey.concat("_last_open");
			String last_open_value = _getValue(last_open);
			
			long last_value = Long.valueOf(last_open_value);
			long now_value = System.currentTimeMillis();
			// Session length rounded up to the next 15-second step: 40 s gives (40/15+1)*15 = 45,
			// and exactly 30 s also gives 45. A missing or bad last_open leaves 0.
			interval_valueLong = ((now_value - last_value) / 1000 / 15 + 1) * 15;
		}
		catch(Exception e){}
		
		try
		{
			String event_key = session_end_key
					.concat(":")
					.concat("interval=")
					.concat(String.valueOf(interval_valueLong))
					.concat(",total_event=")
					.concat(String.valueOf(_totalEventCount))
					.concat(",e_path=")
					.concat(getHistoryString())
					.concat(",day_index=")
					.concat(String.valueOf(day_index))
					.concat(",uuid=")
					.concat(shortUUID);
			_trackEvent(event_key, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The amount is URL-encoded; the event joins the history because it is queued with true.
	 */
	private void _trackPayment(String analysisKey, String money)
	{
		String payment_key = analysisKey
				.concat("_pay:amount=")
				.concat(newURLEncodeString(money))
				.concat(",e_path=")
				.concat(getHistoryString())
				.concat(",day_index=")
				.concat(String.valueOf(day_index))
				.concat(",uuid=")
				.concat(shortUUID);
		_trackEvent(payment_key, true);
	}
	
	/**
	 * Each key and value is URL-encoded and written as key=value, joined by ",", then e_path,
	 * day_index and uuid follow. HashMap iteration order is not fixed, so pair order can vary.
	 * Null or empty args use the single-argument form.
	 */
	private void _trackEvent(String event_key, HashMap<String, String> args)
	{
		try
		{
			if(args == null || args.isEmpty() == true)
			{
				_trackEvent(event_key);
			}
			else
			{
				Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
				List<String> tmpList = new ArrayList<String>();
				while(iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					String keyString = newURLEncodeString(entry.getKey());
					String valueString = newURLEncodeString(entry.getValue());
					tmpList.add(keyString.concat("=").concat(valueString));
				}
				
				
				tmpList.add("e_path=".concat(getHistoryString()));
				tmpList.add("day_index=".concat(String.valueOf(day_index)));
				tmpList.add("uuid=".concat(shortUUID));
				
				_trackEvent(event_key.concat(":").concat(join(tmpList, ",")), true);
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the standard e_path, day_index and uuid fields and records the event in history.
	 */
	private void _trackEvent(String event_key)
	{
		_trackEvent(event_key
				.concat(":")
				.concat("e_path=")
				.concat(getHistoryString())
				.concat(",day_index=")
				.concat(String.valueOf(day_index))
				.concat(",uuid=")
				.concat(shortUUID), true);
	}
	
	/**
	 * Single sink for all events. Since the key is built before this call, e_path reflects the
	 * history before the current event is added.
	 */
	private void _trackEvent(String event_key, Boolean isAddToHistory)
	{
		try
		{
			String fullEvent = event_key
					.concat(",")
					.concat(channelString);
			
			if (version_nameString != null) {
				fullEvent = fullEvent.concat(",ver=").concat(
						newURLEncodeString(version_nameString));
			}
			
			try {
				String last_city = "last_city";
				_getValue(last_city);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.i("System.track", fullEvent);
			
			
			// add to list, wait to be post out; the timer thread takes the list
			synchronized (_eventList) {
				_eventList.add(fullEvent);
			}
			if(isAddToHistory)
			{
				_addEventKey(fullEvent);
			}

			// Cancelling the pending post and scheduling a new one makes posting wait until _delay
			// has passed with no new event.
			if(task != null)
				task.cancel();
			
			task = new myTask();
			timer.schedule(task, _delay);
		}
		catch(Exception e)
		{
			Log.w("System.track", "Error in post data.");
		}
	}
	
	/**
	 * Stores only the text before the first ":" and skips a name equal to the last entry: with
	 * history [start, a], event "a:..." changes nothing and leaves the count unchanged.
	 */
	private void _addEventKey(String event)
	{
		if(event == null || event.length() == 0)
		{
			return;
		}
		
		// Trimming before the add keeps the list at most MAX_EVENT_HISTORY_COUNT long, and it can
		// remove the "start" seed.
		while(_eventHistory.size() >= MAX_EVENT_HISTORY_COUNT)
		{
			_eventHistory.remove(0);
		}
		// append the initial data in history.
		if(_eventHistory.size() == 0)
		{
			_eventHistory.add("start");
		}
		
		String[] evStrings = event.split(":");
		if(evStrings.length > 0 && !_eventHistory.get(_eventHistory.size()-1).equals(evStrings[0]))
		{
			_eventHistory.add(evStrings[0]);
			_totalEventCount += 1;
		}
	}
	
	/**
	 * Names are joined by "/" and then URL-encoded, so "start/login" is sent as "start%2Flogin".
	 */
	private String getHistoryString()
	{
		if(_eventHistory.size() == 0)
		{
			_eventHistory.add("start");
		}
		return newURLEncodeString(join(_eventHistory, "/"));
	}
	
	private void _setDelayPostTime(long delay)
	{
		_delay = Math.max(delay, 0);
	}
	
	/**
	 * Runs on the timer thread. Exceptions are swallowed because one escaping run would cancel the
	 * shared Timer, making later schedule calls throw.
	 */
	private class myTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				postData();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Drains the whole queue under its lock and joins it with ";" into one form field named e,
	 * encoded as UTF-8. A non-200 reply is only printed.
	 */
	private void postData()
	{
		String destUrl = String.format("%s://%s/%s", CONTYPE_STRING, DOMAIN_STRING, POST_METHOD_STRING);

		HttpEntityEnclosingRequestBase httpRequest = new HttpPost(destUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String events;
		synchronized (_eventList) {
			events = join(_eventList, DEFAULT_JOIN_SEPARATOR);
			_eventList.clear();
		}
		params.add(new BasicNameValuePair("e", events));

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = client
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				System.out.println(strResult);
			} else {
				System.out.println("error code: "
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Events that could not be sent go out with the next post.
			synchronized (_eventList) {
				// The failed batch goes back as one element at the front, so the next join sends
				// it before newer events.
				_eventList.add(0, events);
			}
		} finally {
			// Each post creates its own client, so its connection manager is shut down every time.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Requires both the write permission and mounted external storage before the property store is
	 * used.
	 */
	private boolean canReadWriteSDCard(Context context) {

		return checkPermission(context,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState());
	}

	private boolean checkPermission(Context context, String permissionName) {
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();
		return pm.checkPermission(permissionName, pkgName) == PackageManager.PERMISSION_GRANTED;
	}
	
	private String getDeviceModel() {
		String result = "Unknown";
		try {
			result = Build.MODEL;
		} catch (Exception e) {

		}

		return result;
	}
	
	private String getDeviceBrand() {
		String result = "Unknown";
		try {
			result = Build.BRAND;
		} catch (Exception e) {

		}
		return result;
	}
	
	private String getDeviceOSVersion() {
		String result = "Unknown";
		try {
			result = Build.VERSION.RELEASE;
		} catch (Exception e) {

		}
		return result;
	}
	
	private String getDisplayMetrics(Context context) {
		String result = "Unknown";

		try {

			WindowManager manager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			DisplayMetrics dm = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(dm);
			result = dm.widthPixels + "x" + dm.heightPixels;

		} catch (Exception e) {

			e.printStackTrace();

		}

		return result;
	}
	
	/**
	 * Uses the type name such as WIFI, or for mobile networks the subtype name; no active network
	 * gives "" and an exception gives "Unknown".
	 */
	private String getNetworkType(Context context) {
		String result = "Unknown";

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			result = "";
			if (networkinfo != null) {
				result = networkinfo.getTypeName();
			}
			if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				result = networkinfo.getSubtypeName();
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = "Unknown";
		}

		return result;
	}
	
	private String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		String version = packInfo.versionName;

		// A null version name becomes "".
		return version == null ? "" : version;
	}
	
	/**
	 * Each character is drawn uniformly from the 62 letters and digits, so 8 characters give 62^8
	 * possible ids.
	 */
	private String createShortUUID(Integer length)
	{  
		String letters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";  
		Random random = new Random();  
		StringBuilder uuidStr = new StringBuilder();  
		for ( int i = 0 ; i < length ; i++ ) {  
			int index = random.nextInt(letters.length());  
			uuidStr.append(letters.charAt(index));  
		}  

		return uuidStr.toString();   
	}
	
	private String getUUID(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice, tmSerial, androidId;
			// Without READ_PHONE_STATE both values are "", whose hashCode is 0.
			if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
			} else {
				tmDevice = "";
				tmSerial = "";
			}

			androidId = ""
					+ Settings.Secure.getString(
							context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
			// The Android ID hash supplies the high 64 bits; the low 64 bits combine the device id
			// hash shifted left by 32 with the SIM serial hash. Any exception returns "".
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			return deviceUuid.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
		 
	}
	
	// URL-encodes the string as UTF-8; a null string becomes "".
	private String newURLEncodeString(String oldString) 
	{
		try
		{
			// URLEncoder throws on null, and the catch then substitutes "".
			oldString = URLEncoder.encode(oldString, "UTF-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(oldString == null)
			{
				oldString = "";
			}
		}
		return oldString;
	}
	
	/**
	 * Returns "" for a null or empty list and uses ";" when the separator is null; the separator
	 * goes only between elements.
	 */
	private static String join(List<String> list, String separator)
	{
		if(list == null || list.size() == 0)
		{
			return "";
		}
		if(separator == null)
		{
			separator = DEFAULT_JOIN_SEPARATOR;
		}
		
		StringBuilder joinStr = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			joinStr.append(list.get(i));
			if (i != list.size() - 1) {
				joinStr.append(separator);
			}
		}
		
		return joinStr.toString();
	}
}
