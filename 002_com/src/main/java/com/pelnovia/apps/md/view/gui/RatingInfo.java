package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;

/**
 * Contains information about whether/when to prompt the user to rate Pelnovia on the
 * platform's store. Also contains methods for handling rating dialog settings
 * that can be overridden.
 */
public class RatingInfo
{
	/* *************************************************************************
	 * Types, constants, and variables. * *************************************************************************
	 */

	private Main main;
	/**
	 * Zero means no build limit. shouldPrompt blocks only while this is greater than the current
	 * build.
	 */
	private int  dontAskBeforeBuild = 0;  // prompts only appear once the current build number reaches this
	private int  dontAskBeforeDate  = 0;  // prompts only appear once the current date reaches this
	private boolean didRateMostRecently = false;  // whether the user rated Pelnovia on the store -most recently-

	/**
	 * Represents the options for how long to stop asking the user to rate
	 */
	public enum StopBothering
	{
		/**
		 * The codes are what fromCode reads back, so changing a number changes how existing
		 * callers' codes map.
		 */
		EVER(0),  						// stop asking -ever-
		THIS_BUILD(1),					// stop asking for this specific version (same build number)
		FOR_NOW(2);						// stop asking for now, with the possibility of asking again later
		private int code;

		private StopBothering(int code)
		{
			this.code = code;
		}

		public int code()
		{
			return this.code;
		}

		/**
		 * Given the code for the Stop Bothering button used on this screen,
		 * return the corresponding enum.
		 *
		 * @param code The response code
		 * @return The corresponding StopBothering enum
		 */
		public static StopBothering fromCode(int code)
		{
			if (code == EVER.code)
				return EVER;
			if (code == THIS_BUILD.code)
				return THIS_BUILD;
			if (code == FOR_NOW.code)
				return FOR_NOW;
			// Any code that is not 0, 1 or 2 falls back to FOR_NOW, the mildest option, so this
			// never throws.
			return FOR_NOW;
		}
	}

	/* *************************************************************************
	 * Main Methods and Internal Management of State. * *************************************************************************
	 */

	public RatingInfo( Main main )
	{
		this.main = main;
		// The fields start at their defaults, so they must be loaded here before shouldPrompt can
		// use them.
		this.reload();
	}

	/**
	 * Load/reload the rating reminder settings.
	 */
	public void reload()
	{
		UserPreferences prefs = this.main.getPreferences();
		this.dontAskBeforeBuild = prefs.getIntSetting( "rating_not_before_build", 0 );
		this.dontAskBeforeDate = prefs.getIntSetting( "rating_not_before", 0 );
	}

	/**
	 * Opens up the relevant webpage for this Pelnovia version, and handles the rating user setting.
	 * Does the following. Note that this is only for this specific build of Pelnovia.
	 *
	 * - Tell Pelnovia to stop prompting for a rating for this particular version.
	 */
	public void rate()
	{
		String ratingUrl = this.main.getSourceInformation().getRatingURL();
		// With no rating URL the settings stay as they are, but listeners are still notified.
		if ( ratingUrl != null ) {
			this.main.showURL( ratingUrl );
			UserPreferences prefs = this.main.getPreferences();
			// Build plus one keeps the current build blocked, because shouldPrompt uses a strict
			// greater-than. For example, build 1500 stores 1501, which is blocked on 1500 and
			// allowed once the build reaches 1501.
			prefs.setSetting( "rating_not_before_build", this.main.getBuild() + 1 );  // next version
			prefs.setSetting( "rating_not_before", (String)null );  // no specific date
			prefs.setSetting( "rating_was_rated_last", true );      // the user rated most recently
        }
		this.reload();
		this.ratingInfoWasUpdated();
	}

	/**
	 * Tells Pelnovia to stop reminding the user until the provided date.
	 *
	 * @param date  integer date (yyyymmdd) after which to ask again
	 */
	public void stopRemindingMeUntilDate( int date )
	{
		UserPreferences prefs = this.main.getPreferences();
		prefs.setSetting( "rating_not_before", date );
		prefs.setSetting( "rating_was_rated_last", false );
		// Each setter reloads before notifying, so shouldPrompt, which reads only the fields, sees
		// the new values.
		this.reload();
		this.ratingInfoWasUpdated();
	}

	/**
	 * Tells Pelnovia to stop reminding the user, indefinitely.
	 */
	public void stopRemindingMe()
	{
		this.stopRemindingMeUntilDate( 22000101 );  // 'indefinite' response is stored by setting the 'ask again if' date to a fixed later time
	}

	/**
	 * Tells Pelnovia to stop reminding the user for *this particular version* of Pelnovia.
	 */
	public void stopRemindingMeForThisVersion()
	{
		UserPreferences prefs = this.main.getPreferences();
		prefs.setSetting( "rating_not_before_build", this.main.getBuild() + 1 );  // next version
		prefs.setSetting( "rating_was_rated_last", false );
		this.reload();
		this.ratingInfoWasUpdated();
	}

	/**
	 * Override in subclass. Called after <em>rate()</em> and after each of the
	 * stop-reminding operations.
	 */
	public void ratingInfoWasUpdated()
	{
	}

	/**
	 * Returns whether or not the calling instance should prompt the user to pick "Do you
	 * want to rate Pelnovia on the ___ App Store?" right now.
	 *
	 * @return boolean indicating whether pending conditions are such that the user
	 * 			should be asked whether to review Pelnovia.
	 */
	public boolean shouldPrompt()
	{
		if ( this.dontAskBeforeBuild > this.main.getBuild() )
			return false;  // still within the user-selected next-ask-in-this-version range
		// This is a strict comparison, so prompting resumes on the stored date itself, not the day
		// after.
		if ( this.dontAskBeforeDate > DateUtil.getStrippedDateInt() )
			return false;  // still within the user-selected next-ask-at-this-time range
		return ( this.main.getSourceInformation().getRatingURL() != null );
	}


}
