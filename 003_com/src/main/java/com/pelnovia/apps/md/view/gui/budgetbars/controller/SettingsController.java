package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.Image;

import javax.swing.Icon;

/**
 * Backs the settings dialog. It edits the SettingsModel's editing copy of the settings and hands
 * saving off to the main budget bar controller.
 */
public class SettingsController implements MDResourceProvider
{
	private final SettingsModel _model;
	
	private final IBudgetBarController _mainController;
	
	/**
	 * Constructs the controller for the specified settings model
	 * 
	 * @param model           The settings model
	 * @param mainController  The main budget bar controller
	 */
	public SettingsController( final SettingsModel model, final IBudgetBarController mainController )
	{
		_model = model;
		_mainController = mainController;
	}
	
	/**
	 * Passes an apply command on to the model
	 */
	public void apply()
	{
		// The edits are applied to the model first. The main controller then saves them into the
		// book, rebuilds the bars and notifies listeners.
		_model.apply();
		_mainController.saveSettings();
	}
	
	/**
	 * Validates the specified string and, if it's valid, passes it on to the model
	 *  
	 * @param userInput  The string to validate
	 * @return  true if the input was rejected
	 */
	public boolean validateUnderLimit( final String userInput )
	{
		boolean revert = false;
		double result;
		
		try
		{
			// Input is a percentage, so "85" means 85%. If it cannot be parsed, the input is
			// rejected, and the placeholder value 1 only lets the rest of the checks run.
			result = Double.parseDouble( userInput ); 
		}
		catch( final NumberFormatException error )
		{
			revert = true;
			result = 1;
		}

		// Converts a percentage to thousandths. For example, 85.06 becomes round(8506) = 8506,
		// then 850.6, which truncates to 850.
		final int limit = ( int )( ( Math.round( result * 100D ) / 10D ) ); // round to a tenth of a percent
		final int warnLimit = _model.getEditingSettings().getWarningLimit().getLimitInThousandths();
		final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();
		// The raw value must be between 0 and 1000 percent. NaN fails every comparison, which is
		// why it needs its own check.
		revert |= ( result < 0 || result > 1000 || Double.isInfinite( result ) || Double.isNaN( result ) );
		// The under limit may not be above the warning or over limit. Equal values are allowed.
		revert |= ( ( limit > warnLimit ) || ( limit > overLimit ) );
		
		if( !revert )
		{
			_model.getEditingSettings().getUnderLimit().setLimitInThousandths( limit );
		}
		
		return revert;
	}
	
	/**
	 * Validates the specified string and, if it's valid, passes it on to the model
	 *  
	 * @param userInput  The string to validate
	 * @return  true if the input was rejected
	 */
	public boolean validateWarningLimit( final String userInput )
	{
		boolean revert = false;
		double result;
		
		try
		{
			result = Double.parseDouble( userInput ); 
		}
		catch( final NumberFormatException error )
		{
			revert = true;
			result = 1;
		}

		final int limit = ( int )( ( Math.round( result * 100D ) / 10D ) ); // round to a tenth of a percent
		// Changing the warning limit also moves the under limit to half of it. For example, a
		// warning of 800 sets the under limit to 400. The check that the limit is below this half
		// can never fail for values that are not negative.
		final int underLimit = ( limit / 2 );
		final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();
		revert |= ( result < 0 || result > 1000 || Double.isInfinite( result ) || Double.isNaN( result ) );
		// Only the over limit bounds the warning limit from above. The old under limit is not
		// checked because it is replaced.
		revert |= ( ( limit < underLimit ) || ( limit > overLimit ) );
		
		if( !revert )
		{
			_model.getEditingSettings().getWarningLimit().setLimitInThousandths( limit );
			_model.getEditingSettings().getUnderLimit().setLimitInThousandths( underLimit );
		}
		
		return revert;
	}
	
	/**
	 * Validates the specified string and, if it's valid, passes it on to the model
	 *  
	 * @param userInput  The string to validate
	 * @return  true if the input was rejected
	 */
	public boolean validateOverLimit( final String userInput )
	{
		boolean revert = false;
		double result;
		
		try
		{
			result = Double.parseDouble( userInput ); 
		}
		catch( final NumberFormatException error )
		{
			revert = true;
			result = 1;
		}

		final int limit = ( int )( ( Math.round( result * 100D ) / 10D ) ); // round to a tenth of a percent
		final int underLimit = _model.getEditingSettings().getUnderLimit().getLimitInThousandths();
		final int warnLimit = _model.getEditingSettings().getWarningLimit().getLimitInThousandths();  
		revert |= ( result < 0 || result > 1000 || Double.isInfinite( result ) || Double.isNaN( result ) );
		// The over limit must be at least as large as both lower limits.
		revert |= ( ( limit < warnLimit ) || ( limit < underLimit ) );

		if( !revert )
		{
			_model.getEditingSettings().getOverLimit().setLimitInThousandths( limit );
		}
		
		return revert;
	}
	
	// ==========================================
	// ============ ResourceProvider ============
	
	/**
	 * Basic string retrieval from the resources class
	 * 
	 * @param resourceKey  The key to be looked up
	 * @return  The associated string resource
	 */
	@Override public String getStr( final String resourceKey )
	{
		return _mainController.getStr( resourceKey );
	}
	
	/**
	 * Convenient accessor to strings, if we need to have explicit points in code available
	 */
    @Override
    public MDStrings strings()
    {
    	// With no main controller, the shared MDStrings singleton is used instead.
    	return _mainController == null ? MDStrings.getSingleton() : _mainController.strings();
    }

	@Override
	public Resources getResources() {
		return _mainController.getResources();
	}

	/**
	 * Retrieves an image from the resources class
	 * 
	 * @param resourceKey  The resource to find
	 * @return The image held by the resources class
	 */
	@Override public Image getImage( final String resourceKey )
	{
		return _mainController.getImage( resourceKey );
	}
	
	/**
	 * Retrieves an icon from the resources class
	 * 	
	 * @param iconPath The path to the icon
	 * @return  The icon
	 */
	@Override public Icon getIcon( final String iconPath )
	{
		return _mainController.getIcon( iconPath );
	}

	public AccountBook getData() {
		return _mainController.getData();
	}
	
	public boolean getShowFullCategoryName() {
		return _model.getEditingSettings().getShowFullCategoryName();
	}
	
	public void setShowFullCategoryName( final boolean show ) { 
		_model.getEditingSettings().setShowFullCategoryName( show ); 
	}
	
	public boolean getAutoRollUpCategories() {
		return _model.getEditingSettings().getAutoRollUpCategories();
	}
	
	public void setAutoRollUpCategories( final boolean rollUp ) { 
		_model.getEditingSettings().setAutoRollUpCategories( rollUp ); 
	}
	
	public boolean getIncomeAsMaximum() {
		return _model.getEditingSettings().getIncomeAsMaximum();
	}
	
	public void setIncomeAsMaximum( final boolean rollUp ) { 
		_model.getEditingSettings().setIncomeAsMaximum( rollUp ); 
	}
	
	public BudgetBarSettings getSettings() { return _model.getEditingSettings(); }
	
	/**
	 * Same scale as the main controller's bar limit, but computed from the unsaved editing
	 * settings so the dialog can preview the edits. The result is never below 1000.
	 */
	public int getBarLimit()
	{
		int limit = Math.max( 1000, _model.getEditingSettings().getUnderLimit().getLimitInThousandths() );
		limit = Math.max( limit, _model.getEditingSettings().getWarningLimit().getLimitInThousandths() );
		limit = Math.max( limit, _model.getEditingSettings().getOverLimit().getLimitInThousandths() );
		
		return limit;
	}
}
