/*
 * Keeps the player's runtime status (screen name, network and playlist timestamps, play position,
 * activity and play states) in volatile fields, so each single read or write is seen across
 * threads. printStatus builds a debug report from the PlayerStatus held by ConfManager, not
 * necessarily this object, using the static formatters, which print NONE for unset or non-positive
 * values. Play state changes are pushed to listeners under a read-write lock. getPlayerState works
 * out a hang state from how long ago updateLastPlayingTime last ran.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateUtils;

public class PlayerStatus {

	private volatile long appStartTime = System.currentTimeMillis();
	
	private volatile String screenName;
	/**
	 * The -1 values mark a time that was never set; formatLastTime and formatUptime print "NONE"
	 * for any value not above zero.
	 */
	private volatile long screenStartTime   = -1L; // Last full screen start time
	private volatile long screenLastNetCheckTime = -1L; // Last screen update time
	private volatile long screenLastNetOkTime = -1L; // Last screen server access time
	private volatile long screenLastChangeTime  = -1L; // Last screen update time that caused change
	
	private volatile long playitemLastChangeTime = -1L; // Last play item switch time
	private volatile int playitemIndex = -1; // Last play item index
	private volatile int playlistIndex = -1; // Last playlist index
	/**
	 * Starts at -1 so that printStatus, which shows the round only when it is at least 0, hides it
	 * until the first incrementPlayRoundCount or setPlayRoundCount.
	 */
	private volatile long playroundCount = -1L; // Play round count
	private volatile String rotatorStatus = null;
	
	private volatile ActivityState viewerState = ActivityState.down;
	private volatile ActivityState entryState = ActivityState.down;
	
	public enum PlayState {started, stopped, hang};
	private volatile PlayState playState  = PlayState.stopped;

	public interface IPlayStateListener 
	{
		void onPlayStateChange(PlayerStatus status);
	}
	/**
	 * Guarded by listenersLock: additions take the write lock, and notification walks the list
	 * under the read lock, so an addition waits for any notification in progress.
	 */
	List<IPlayStateListener> playstateListeners = new ArrayList<IPlayStateListener>(2); 
	ReadWriteLock listenersLock = new ReentrantReadWriteLock();
	
	public long getScreenStartTime()
	{
		return screenStartTime;
	}
	public void setScreenStartTime(long screenStartTimeViewer) {
		this.screenStartTime = screenStartTimeViewer;
	}
	public long getScreenLastNetCheckTime() {
		return screenLastNetCheckTime;
	}
	public void setScreenLastNetCheckTime(long screenLastNetCheckTime) {
		this.screenLastNetCheckTime = screenLastNetCheckTime;
	}
	public long getScreenLastNetOkTime() {
		return screenLastNetOkTime;
	}
	public void setScreenLastNetOkTime(long screenLastNetOkTime) {
		this.screenLastNetOkTime = screenLastNetOkTime;
	}
	public long getScreenLastChangeTime() {
		return screenLastChangeTime;
	}
	public void setScreenLastChangeTime(long screenLastChangeTime) {
		this.screenLastChangeTime = screenLastChangeTime;
	}
	public long getPlayItemLastChangeTime() {
		return playitemLastChangeTime;
	}
	public void setPlayItemLastChangeTime(long playitemLastChangeTime) {
		this.playitemLastChangeTime = playitemLastChangeTime;
	}
	public int getPlayItemIndex() {
		return playitemIndex;
	}
	public int getPlaylistIndex() {
		return playlistIndex;
	}
	
	/**
	 * The playlist index is the first argument, the reverse of the order in the method name.
	 */
	public void setPlayItemIndex(int playlistIndex, int playitemIndex) {
		this.playitemIndex = playitemIndex;
		this.playlistIndex = playlistIndex;
	}
	public long getPlayRoundCount() {
		return playroundCount;
	}
	public void setPlayRoundCount(int playroundCount) {
		this.playroundCount = playroundCount;
	}
	public void incrementPlayRoundCount()
	{
		playroundCount++;
	}
	public long getAppStartTime() {
		return appStartTime;
	}

	public synchronized String getScreenName() {
		return screenName;
	}
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	public String getRotatorStatus() {
		return rotatorStatus;
	}
	public void setRotatorStatus(String rotatorStatus) {
		this.rotatorStatus = rotatorStatus;
	}
	
	public void printStatus(StringBuilder debugText)
	{
		SystemUtil.printMemoryInfo(debugText);
		debugText.append("\n");
		
		// Reads from the ConfManager instance, so the report reflects that object even if this one
		// is a different instance.
		PlayerStatus playerStatus = ConfManager.getInstance().getPlayerStatus();
		
		debugText.append("Screen: ");
		debugText.append(playerStatus.getScreenName());
		debugText.append("\n");
		
		long currTime = System.currentTimeMillis();
		
		debugText.append("Screen uptime: ");
		debugText.append(formatUptime(playerStatus.getScreenStartTime(), currTime));
		debugText.append(" ");
	
		debugText.append("App uptime: ");
		debugText.append(formatUptime(playerStatus.getAppStartTime(), currTime));
		debugText.append("\n");
		
		debugText.append("Connection Attempt: ");
		debugText.append(formatLastTime(playerStatus.getScreenLastNetCheckTime()));
		// The attempt is flagged " !!" when older than twice the update interval. For example, an
		// interval of 30000 and a check 70000 ms old gives 70000 > 60000.
		if(currTime - playerStatus.getScreenLastNetCheckTime() > ConfManager.getInstance().getScreenUpdateInterval()*2)
			debugText.append(" !!");
		else
			debugText.append(" v");
		debugText.append("\n");

		debugText.append("Connection Success: ");
		debugText.append(formatLastTime(playerStatus.getScreenLastNetOkTime()));
		if(currTime - playerStatus.getScreenLastNetOkTime() > ConfManager.getInstance().getScreenUpdateInterval()*2)
			debugText.append(" !!");
		else
			debugText.append(" v");
		debugText.append("\n");

		debugText.append("Playlist Change: ");
		debugText.append(formatLastTime(playerStatus.getScreenLastChangeTime()));

		// The switch line appears only after a play item change time has been recorded.
		if(playerStatus.getPlayItemLastChangeTime() > 0)
		{
			debugText.append("\n");
			
			debugText.append("Playlist Switch: ");
			debugText.append(formatLastTime(playerStatus.getPlayItemLastChangeTime()));

			// A recorded switch time with a negative item index is reported as a switch error.
			if(playerStatus.getPlayItemIndex() >= 0)
			{
				debugText.append(", item #");
				debugText.append(Long.toString(playerStatus.getPlaylistIndex()));
				debugText.append(".");
				debugText.append(Long.toString(playerStatus.getPlayItemIndex()));
			}
			else
				debugText.append(" switch ERROR");
		
			
			if(playerStatus.getPlayRoundCount() >= 0)
			{
				debugText.append(", round ");
				debugText.append(Long.toString(playerStatus.getPlayRoundCount()));
			}
		}

	}
	
	/**
	 * For example, start 1000 and end 91000 give a diff of 90000, which formatDurationTime renders
	 * as "00:01:30".
	 */
	public static String formatUptime(long start, long end)
	{
		if(start > 0)
		{
			long diff = end - start;
					
			return formatDurationTime(diff);
			
		}
		else
			return "NONE";
	}
	
	public static String formatLastTime(long time)
	{
		if(time > 0)
		{
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			// It uses the default time zone, so the result is local wall-clock time.
			SimpleDateFormat lastTimeFormat = new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault());
			return lastTimeFormat.format(new Date(time));
		}
		else
			return "NONE";
	}

	public static String formatDurationTime(long diff)
	{
		if(diff > 0)
		{
			StringBuilder result = new StringBuilder();
			// Whole days go in a "d" prefix, because HH:mm:ss alone wraps every 24 hours.
			if(diff >= DateUtils.MILLIS_PER_DAY )
			{
				result.append(diff / DateUtils.MILLIS_PER_DAY );
				result.append("d ");
			}
			SimpleDateFormat uptimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			// UTC keeps the local offset from shifting the hours. For example, 90061000 ms becomes
			// "1d " plus "01:01:01".
			uptimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			result.append(uptimeFormat.format(new Date(diff)));

			return result.toString();
		}
		else
			return "NONE";
	}
	
	public ActivityState getViewerState() {
		return viewerState;
	}
	public void setViewerState(ActivityState viewerState) {
		this.viewerState = viewerState;
	}
	public enum ActivityState
	{
		down,
		starting,
		started,
		finishing
	}
	public ActivityState getEntryState() {
		return entryState;
	}
	public void setEntryState(ActivityState entryState) {
		this.entryState = entryState;
	}
	
	public void addPlayStateListener(IPlayStateListener listener)
	{
		listenersLock.writeLock().lock();
		try
		{
		playstateListeners.add(listener);
		}
		finally
		{
		listenersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Starts at 0, so a player set to started reads as hanging until the first
	 * updateLastPlayingTime call.
	 */
	volatile long lastPlayTime = 0;
	public void updateLastPlayingTime()
	{
		lastPlayTime = System.currentTimeMillis();
	}
	public void setPlayState(PlayState playState)
	{
		// ObjectUtils.equals also treats two nulls as equal. Setting the current state again
		// notifies no one.
		if(!ObjectUtils.equals(this.playState, playState))
		{
			this.playState = playState;
			listenersLock.readLock().lock();
			try
			{
				for(IPlayStateListener listener : playstateListeners)
				{
					// Listeners run on the caller's thread while the read lock is held. A listener
					// calling addPlayStateListener here would block, because
					// ReentrantReadWriteLock cannot upgrade a held read lock to the write lock.
					listener.onPlayStateChange(this);
				}
			}
			finally
			{
				listenersLock.readLock().unlock();
			}
		}
	}
	
	/**
	 * The hang state is only returned here and never stored, so playState still reads started;
	 * stopped is returned as is however old lastPlayTime is.
	 */
	public PlayState getPlayerState()
	{
		// If the last play time was at least 70 seconds ago, a started player is considered hanging.
		if(System.currentTimeMillis() - lastPlayTime >= 70000)
		{
			if(PlayState.started.equals(playState)) // only started is "hanging".
				return PlayState.hang;
		}
		return playState;
	}
}
