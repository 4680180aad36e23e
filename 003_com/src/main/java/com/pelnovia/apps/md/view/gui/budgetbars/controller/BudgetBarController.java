package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.SettingsDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.gui.homepage.BudgetBarsView;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Controller for the budget bars. It forwards data, settings and display order changes to the
 * BudgetBarModel, and it turns usage percentages into bar colors using the under, warning and over
 * limits.
 */
public class BudgetBarController implements IBudgetBarController
{
	/** The model associated with this data */
	private final BudgetBarModel _model;
	
	/** The view object holding all view elements */
	private final BudgetBarsView _view;
	
	/** The view provider which handles resource calls */
	private final MDResourceProvider _resources;
	
	/**
	 * Constructs a budget bar controller for the specified data
	 * 
	 * @param model      The budget bar model
	 * @param resources  The provider from which to retrieve resources
	 * @param view       The budget bars view
	 */
	public BudgetBarController(
		final BudgetBarModel model,
		final MDResourceProvider resources, 
		final BudgetBarsView view)
	{
		_model = model;
		_view = view;
		_resources = resources;
	}
	
	/**
	 * To be called when the class is finished being used
	 */
	@Override
	public void cleanUp()
	{
		// Clearing both the data and the settings releases the account book. After this runs,
		// calls that read getSettings() would see whatever the model returns for null settings.
		_model.setData( null );
		_model.setBudgetBarSettings( null );
	}
	
	/**
	 * Passes the account book on to the model
	 * 
	 * @param data  The data to connect with
	 */
	@Override
	public void setData( final AccountBook data )
	{
		_model.setData( data );
	}
	
	/**
	 * Assigns new settings to the budget bar class by forwarding
	 * them through to the model
	 * 
	 * @param settings  The settings to include into the model
	 */
	@Override
	public void setSettings( final BudgetBarSettings settings )
	{
		_model.setBudgetBarSettings( settings );
		// The bars are rebuilt from the new settings before the view refreshes, so the view never
		// draws bars from the old category selection.
		_model.rebuildData( settings.getSelectedCategoryIds() );
		
		// The view is optional. The controller still updates the model when it has no view.
		if( _view != null )
		{
			_view.refresh();
		}
	}
	
	/**
	 * Retrieves the account book from the model
	 * 
	 * @return  The account book
	 */
	@Override
	public AccountBook getData()
	{
		return _model.getData();
	}
	
	/** 
	 * Retrieves the budget bar settings
	 * 
	 * @return  The settings data
	 */
	@Override
	public BudgetBarSettings getSettings() { return _model.getSettings(); }
	
	/**
	 * Takes the settings maintained by the model and saves them back into the
	 * data model for eventual association with the Pelnovia data file
	 */
	@Override
	public void saveSettings()
	{
		final AccountBook book = getData();
		
		// With no account book there is nowhere to store the settings, so the save is skipped
		// silently.
		if( book != null )
		{
			final BudgetBarSettings updatedSettings = _model.getSettings();
			
			// Settings are written into the book first. The setSettings call then rebuilds the
			// bars from them, and listeners are only notified after the model already holds the
			// rebuilt data.
			updatedSettings.saveToSettings( book );
			setSettings( updatedSettings ); // Update the model with these settings
			// Marking the root account as modified signals that the book has changed, so the new
			// settings get stored with the data file.
			book.notifyAccountModified( book.getRootAccount() );
			_model.notifyAllListeners();
		}
	}
	
	/**
	 * Returns the number of budget bars currently in use
	 * @return  The number of budget bars
	 */
	@Override
	public int getBarCount() { return _model.getBarList().size(); }
	
	/**
	 * Returns the budget bar at the specified position
	 * 
	 * @param index  The index to retrieve the bar from
	 */
	@Override
	public BudgetItemBarView getBarItem( final int index )
	{
		// The index must be within 0 to getBarCount()-1, or List.get throws. A null entry in the
		// list gives a null view rather than an exception.
		final BudgetItemBarModel model = _model.getBarList().get( index );
		
		if( model == null )
		{
			return null;
		}
		
		return new BudgetItemBarView( model, this );
	}
		
	/**
	 * Retrieves the max limit of all bars being displayed, even if they are not set to display
	 * We need that to set the same background color for all the bar displays, even if the user
	 * has disabled a bar.
	 * 
	 * @return  the max limit of all displayed items
	 */
	@Override public int getBarLimit()
	{
		// Limits are in thousandths, so 1000 means 100%. The floor of 1000 keeps the scale at
		// least one full budget wide. For example, with an over limit of 1200 and the others
		// lower, the result is 1200, which is 120%.
		int limit = Math.max( 1000, _model.getSettings().getUnderLimit().getLimitInThousandths() );
		limit = Math.max( limit, _model.getSettings().getWarningLimit().getLimitInThousandths() );
		limit = Math.max( limit, _model.getSettings().getOverLimit().getLimitInThousandths() );
		
		return limit;
	}

	/**
	 * Retrieves the appropriate color based on how much of the budget has been used
	 * relative to the limit settings stored in the user preferences.
	 *  
	 * @param percentage      The percentage of the budget that has been used
	 * @param incomeCategory  Boolean to indicate whether this is an income category
	 * @return  The color to be used for the background
	 */
	@Override
	public Color getBarColor( final double percentage, final boolean incomeCategory )
	{
		// The fraction is converted to thousandths so it can be compared with the stored limits.
		// For example, 0.8567 becomes 857.
		final int value = ( int )Math.round( percentage * 1000.0d );
		// Income categories are reversed unless income is treated as a maximum. Reaching a high
		// share of an income budget is then good, and a low share is bad.
		final boolean useMinimum = ( incomeCategory && !_model.getSettings().getIncomeAsMaximum() );
		
		// This check comes before the thresholds. Double.MAX_VALUE times 1000 overflows to
		// infinity, and casting that to int clamps it to Integer.MAX_VALUE.
		if( percentage == Double.MAX_VALUE )
		{
			// there was no budget amount, so set the color like we passed over the over limit
			return useMinimum ?
				_model.getSettings().getUnderLimit().getColor() :
				_model.getSettings().getOverLimit().getColor();
		}
		
		if( useMinimum )
		{
			// In the reversed case, being at or below the under limit gets the over color (bad),
			// and being above the warning limit gets the under color (good).
			if( value <= _model.getSettings().getUnderLimit().getLimitInThousandths() )
			{
				return _model.getSettings().getOverLimit().getColor();
			}
			else if( value <= _model.getSettings().getWarningLimit().getLimitInThousandths() )
			{
				return _model.getSettings().getWarningLimit().getColor();
			}
		
			return _model.getSettings().getUnderLimit().getColor();
		}
		
		// Thresholds are checked from the highest down and are inclusive. A value equal to the
		// over limit counts as over.
		if( value >= _model.getSettings().getOverLimit().getLimitInThousandths() )
		{
			return _model.getSettings().getOverLimit().getColor();
		}
		else if( value >= _model.getSettings().getWarningLimit().getLimitInThousandths() )
		{
			return _model.getSettings().getWarningLimit().getColor();
		}
	
		return _model.getSettings().getUnderLimit().getColor();
	}
	
	/**
	 * Recalculates the model
	 */
	@Override
	public void recalculate()
	{
		_model.recalculate();
	}
	
	/**
	 * Retrieves the current date range selection from the model
	 */
	@Override public String getDateRangeSelection()
	{
		return _model.getDateRangeSelection();
	}
	
	/**
	 * Changes the date range selection in the model
	 *  
	 * @param dateRangeOption  The new date range option selection
	 */
	@Override public void setDateRangeSelection( final String dateRangeOption )
	{
		_model.setDateRangeSelection( dateRangeOption );
	}
	
	/**
	 * Retrieves the list of keys available in the date range settings map
	 * 
	 * @return  The list of keys for the date ranges available
	 */
	@Override public List<String> getDateRangeKeys()
	{
		return _model.getSettings().getDateRangeChoiceKeys();
	}
	
	/**
	 * Retrieves the name of the account associated with the specified account ID
	 * 
	 * @param accountID  The account ID to be looked up
	 */
	@Override public String getAccountName( final int accountID )
	{
		final AccountBook book = _model.getData();
		
		if( book != null )
		{
			final Account acct = book.getAccountByNum(accountID);
			
			if( acct == null )
			{
				// An unknown account number, or having no book at all, gives an empty name rather
				// than null.
				return "";
			}
			else
			{
				return acct.getAccountName();
			}
		}
		
		return "";
	}
	
	@Override public boolean isAccountUsed( final Account account )
	{
		return _model.isAccountUsed( account );
	}
	
	/** 
	 * Builds and shows the settings dialog for the income and expense categories
	 */
	@Override
	public void showSettingsDialog()
	{
		final AccountBook data = getData();
		// Only income and expense categories are offered in the dialog. The filter has to be given
		// the full list after that list is built from the same filter.
		final AccountFilter categoryFilter = new AccountFilter( getResources().strings().all_categories );
		categoryFilter.addAllowedType( Account.AccountType.INCOME );
		categoryFilter.addAllowedType( Account.AccountType.EXPENSE );
		final FullAccountList fullCategoryList = new FullAccountList( data, categoryFilter, true );
		categoryFilter.setFullList( fullCategoryList );
		Component parent = null;
		
		if ( _view != null && _view.getView() != null )
		{
			parent = _view.getView();
		}
		
		final SettingsDialog dialog = new SettingsDialog(
				_model.getSettings().getMDGUI(),
				AwtUtil.getFrame( parent ),
				this,
				data,
				getSettings(),
				categoryFilter 
			);
		
		// Data is loaded before the dialog is placed and shown. setVisible comes last.
		dialog.loadData();
		
		final Point location = _model.getSettings().getSettingsDialogSavedLocation();
		final Dimension size = _model.getSettings().getSettingsDialogSavedSize();
		
		// A saved position is used only when both the location and the size were stored. Otherwise
		// the dialog is centred on the view, or on the screen when there is no parent.
		if( location == null || size == null )
		{
			dialog.setLocationRelativeTo( parent );
		}
		else
		{
			dialog.setLocation( location );
			dialog.setSize( size );
		}
		
		dialog.setVisible( true );
	}
	
	/**
	 * Retrieves the category name associated with the specified category account. Since
	 * the full category name can show on several views, we let the model make the decision
	 * of what the name is based on the settings.
	 * 
	 * @param categoryAccount  The category account to be evaluated
	 */
	@Override public String getCategoryName( final Account categoryAccount )
	{
		return _model.getCategoryDisplayName( categoryAccount, _model.getSettings().getShowFullCategoryName() );
	}
	
	/** 
	 * Retrieves the tooltip for a category name (so we can give the full name when the user wants short names)
	 * @param categoryAccount target category account
	 * @return  The desired tooltip
	 */
	@Override public String getCategoryTooltip( final Account categoryAccount )
	{
		if( !_model.getSettings().getShowFullCategoryName() )
		{
			// A tooltip is only needed when short names are shown. It then gives the full name.
			// When full names are already shown it returns null, so no tooltip appears.
			return _model.getCategoryDisplayName( categoryAccount, true );
		}
		
		return null;
	}
	
	/** 
	 * Determines if the specified item is not the first item in the category list
	 * 
	 * @param model  The budget item bar model to be checked
	 */
	@Override public boolean isNotFirst( final BudgetItemBarModel model )
	{
		final Account catAccount = model.getCategoryAccount();
		String categoryId;
		int displayIndex;
		
		if( catAccount != null )
		{
			categoryId = catAccount.getUUID();
			displayIndex = _model.getSettings().getCategoryOrderIndex( categoryId );
		}
		else
		{
			// The negated index is used only to label the error message. A bar with no category is
			// never looked up in the order.
			categoryId = String.valueOf( -( model.getIndex() ) );
			displayIndex = -1;
		}
		
		// If the bar's own position cannot be found, the method returns true, so both the move up
		// and move down choices stay available.
		if( displayIndex < 0 || catAccount == null )
		{
			System.err.println( "Budget Bars isNotFirst() error: category not found: " + categoryId );
			
			return true;
		}
		
		// cycle through other models and see their display orders
		for( final BudgetItemBarModel barModel : _model.getBarList() )
		{
			// don't compare budget with itself
			if( barModel != null && !barModel.equals( model ) )
			{
				final Account searchAccount = barModel.getCategoryAccount();
				
				if( searchAccount == null )
				{
					continue;
				}
				
				final String searchCat = searchAccount.getUUID(); 
				final int searchIndex = _model.getSettings().getCategoryOrderIndex( searchCat );
				
				// Bars whose categories are missing from the order are ignored when comparing
				// positions.
				if( searchIndex < 0 )
				{
					continue;
				}
				
				if( searchIndex < displayIndex )
				{
					return true; // we found a category that is earlier in the order than this target
				}
			}
		}
			
		return false; 
	}
	
	/** 
	 * Determines if the specified item is not the last item in the category list
	 * 
	 * @param model  The budget item bar model to be checked
	 */
	@Override public boolean isNotLast( final BudgetItemBarModel model )
	{
		final Account catAccount = model.getCategoryAccount();
		String categoryId;
		int displayIndex;
		
		if( catAccount != null )
		{
			categoryId = catAccount.getUUID();
			displayIndex = _model.getSettings().getCategoryOrderIndex( categoryId );
		}
		else
		{
			categoryId = String.valueOf( -( model.getIndex() ) );
			displayIndex = -1;
		}
		
		if( displayIndex < 0 || catAccount == null )
		{
			System.err.println( "Budget Bars isNotLast() error: category not found: " + categoryId );
			
			return true;
		}
		
		// cycle through other models and see their display orders
		for( final BudgetItemBarModel barModel : _model.getBarList() )
		{
			// don't compare budget with itself
			if( barModel != null && !barModel.equals( model ) )
			{
				final Account searchAccount = barModel.getCategoryAccount();
				
				if( searchAccount == null )
				{
					continue;
				}
				
				final String searchCat = searchAccount.getUUID(); 
				final int searchIndex = _model.getSettings().getCategoryOrderIndex( searchCat );
				
				if( searchIndex < 0 )
				{
					continue;
				}
				
				if( searchIndex > displayIndex )
				{
					return true; // we found a category that is later in the order than this target
				}
			}
		}
			
		return false; 
	}
	
	/** 
	 * Moves the associated budget item to be before the one that was previously before it 
	 * 
	 * @param model  The budget item bar model to be moved
	 */
	@Override public void moveUp( final BudgetItemBarModel model )
	{
		final int existingIndex = model.getIndex();
		
		// Index 0 is already first, so there is nothing to swap with.
		if( existingIndex <= 0 )
		{
			return;
		}
		
		final Integer key = Integer.valueOf( existingIndex );
		final Integer swapKey = Integer.valueOf( existingIndex - 1 );
		
		// Bar indices are used as keys in the category map, so moving a bar is a swap of two
		// adjacent map entries.
		swapItems( model, key, swapKey, _model.getSettings().getCategoryMap() );
	}
	
	/** 
	 * Moves the associated budget item to be after the one that was previously after it 
	 * 
	 * @param model  The budget item bar model to be moved
	 */
	@Override public void moveDown( final BudgetItemBarModel model )
	{
		final int existingIndex = model.getIndex();
		
		if( existingIndex >= _model.getSettings().getSelectedCategoryIds().size() )
		{
			return;
		}
		
		final Integer key = Integer.valueOf( existingIndex );
		final Integer swapKey = Integer.valueOf( existingIndex + 1 );
		
		swapItems( model, key, swapKey, _model.getSettings().getCategoryMap() );
	}
	
	/** 
	 * Removes the given budget bar from the category map.
	 * 
	 * @param model  The model to be removed
	 */
	@Override public void remove( final BudgetItemBarModel model )
	{
		final int existingIndex = model.getIndex();
		
		if( existingIndex >= _model.getSettings().getSelectedCategoryIds().size() )
		{
			return;
		}
		
		final int key = existingIndex;
		
		// The int key is autoboxed to Integer for the map lookup. A missing key means there is
		// nothing to remove.
		if( !_model.getSettings().getCategoryMap().containsKey(key) )
		{
			return;
		}

		_model.getSettings().getCategoryMap().remove(key);
		// The map is saved before the category list is refreshed and the bars are rebuilt, so the
		// rebuild reads the reduced selection.
		saveSettings();
		_model.getSettings().categoryListUpdated();
		_model.rebuildData( _model.getSettings().getSelectedCategoryIds() );
	}
	
	/**
	 * Swaps the category locations within the model map.
	 * 
	 * @param model      The model being swapped
	 * @param key        The first position to be changed
	 * @param swapKey    The second position to be changed
	 * @param categoryMap  The map where the changes will apply
	 */
	private void swapItems(
		final BudgetItemBarModel model,
		final Integer key, 
		final Integer swapKey,
		final Map< Integer, String > categoryMap )
	{
		final String sourceCategoryId = categoryMap.get(key );
		final String targetCategoryId = categoryMap.get(swapKey );
		
		// Both positions must hold a category. Otherwise the order is left unchanged, with only a
		// message on stderr.
		if( sourceCategoryId == null || targetCategoryId == null )
		{
			System.err.println( "Budget Bars plugin could not change order of bars." );
			
			return;
		}
		
		final BudgetItemBarModel swapModel = _model.getBarForCategoryId( targetCategoryId );
		
		if( swapModel == null )
		{
			System.err.println( "Budget Bars plugin could not find bar for category ID: " + targetCategoryId );
			
			return;
		}
		
		// ok here is the trick. replace the first by the second, and second by the first, which will
		// effectively swap the contents of the two keys. then update the models with new indices.
		categoryMap.put( key, categoryMap.get( swapKey ));
		swapModel.setIndex( key.intValue() );
		
		categoryMap.put( swapKey, sourceCategoryId );
		model.setIndex( swapKey.intValue() );
		
		saveSettings();
		_model.getSettings().categoryListUpdated();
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
		if( _resources != null )
		{
			return _resources.getStr( resourceKey );
		}
		
		return null;
	}
	
	// Convenient accessor to strings, if we need to have explicit points in code available
    @Override
    public MDStrings strings()
    {
    	// With no provider, the shared MDStrings singleton is used so that string lookups still
    	// work.
    	return _resources == null ? MDStrings.getSingleton() : _resources.strings();
    }
    
    @Override
    public Resources getResources() { return _resources.getResources(); }

	// ============ ResourceProvider ============
	// ==========================================
	
	/**
	 * Retrieves an image from the resources class
	 * 
	 * @param resourceKey  The resource to find
	 * @return The image held by the resources class
	 */
	@Override public Image getImage( final String resourceKey )
	{
		if( _resources != null )
		{
			return _resources.getImage( resourceKey );
		}
		
		return null;
	}
	
	/**
	 * Retrieves an icon from the resources class
	 * 	
	 * @param iconPath The path to the icon
	 * @return  The icon
	 */
	@Override public Icon getIcon( final String iconPath )
	{
		if( _resources != null )
		{
			return _resources.getIcon( iconPath );
		}
		
		return null;
	}
}
