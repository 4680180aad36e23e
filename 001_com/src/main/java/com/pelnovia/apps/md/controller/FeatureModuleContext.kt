package com.pelnovia.apps.md.controller

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.extensionapi.AccountEditor
import com.pelnovia.apps.md.view.HomePageView
import java.awt.Image

/**
 * Services the host application gives each FeatureModule through setup().
 */
interface FeatureModuleContext {
    /**
     * @return The currently active root account. Individual [Account]s can be obtained from this.
     */
    fun getRootAccount(): Account?

    /**
     * @return The currently active account book
     */
    fun getCurrentAccountBook(): AccountBook?

    /**
     * @return the version number of Pelnovia, represented as a string
     */
    fun getVersion(): String

    /**
     * @return the build number of Pelnovia, represented as an integer
     */
    fun getBuild(): Int

    /**
     * Launches a URL in a web browser, and brings the browser to the foreground.
     *
     * @param url The URL to launch
     */
    fun showURL(url: String)

    /**
     * Registers a FeatureModule so that it can be invoked from a button.
     *
     * @param module the FeatureModule to register
     * @param parameters the parameters to send back to the FeatureModule if it is invoked
     * @param buttonImage the image for the button
     * @param buttonText the text for the button
     */
    fun registerFeature(module: FeatureModule, parameters: String?, buttonImage: Image?, buttonText: String)

    /**
     * This method allows FeatureModules to add a HomePageView component to the "home" page.
     *
     * @param module - the FeatureModule that is registering the HomePageView component
     * @param view - the component itself.
     */
    fun registerHomePageView(module: FeatureModule, view: HomePageView)

    /**
     * Allows a class to register an editor panel for an account of a particular type.
     *
     * @param module       The FeatureModule that is registering the editor
     * @param accountType  The type of account to apply this panel to.
     * @param editor       A panel to show when editing accounts of the target type
     */
    fun registerAccountEditor(module: FeatureModule, accountType: Int, editor: AccountEditor)
}
