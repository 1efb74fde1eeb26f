/*
 * Checks runtime permissions, provisions the device through the SDK's registration helper, and
 * fills a column of status cards with the device's state. onCreate loads the managed provisioning
 * data and calls ensurePermissionsAreGranted, which shows the status cards, asks for permissions
 * through rationale dialogs, or shows the enable-permissions card. Provisioning data can come from
 * the managed token, a query parameter on the launch URI, a scanner intent in onNewIntent, or a
 * camera QR result in onActivityResult. Each of these paths goes through provisionDevice and ends
 * in initializeSdkData. The paths share hasAllPermissions, provisioningToken, managedConfigData
 * and preferencesManager, and onCreate must set the lateinit fields before any other method reads
 * them.
 */
package com.example.zebrapoc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.LicenseState
import com.cyletra.cape_sdk.models.ManagedConfigData
import com.cyletra.cape_sdk.utils.CustomerRegistrationHelper
import com.cyletra.cape_sdk.utils.DateUtils
import com.cyletra.cape_sdk.utils.DeviceConfigurationHelper
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.ManagedDeviceHelper
import com.cyletra.cape_sdk.utils.PermissionsHelper
import com.cyletra.cape_sdk.utils.ScanUtils
import com.cyletra.cape_sdk.utils.initializeSdk
import com.cyletra.cape_sdk.utils.phoneName
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.cyletra.cape_sdk.utils.extensions.orTrue
import com.example.zebrapoc.databinding.ActivityMainBinding
import com.example.zebrapoc.model.StatusData
import com.example.zebrapoc.model.StatusDataDetail
import com.example.zebrapoc.utils.UIUtil
import com.example.zebrapoc.utils.ViewData
import com.example.zebrapoc.viewModel.MainViewModel
import com.example.zebrapoc.viewModel.ViewModelFactoryProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * Main Activity with different use cases of the SDK
 */
class MainActivity : AppCompatActivity() {

    /**
     * Drawable ids for the status dots on every card: green marks a healthy state, red a failing
     * one, and grey is used only while the license state is loading.
     */
    val greenDot = R.drawable.green_circle
    val redDot = R.drawable.red_circle
    val greyDot = R.drawable.grey_circle

    private lateinit var binding: ActivityMainBinding
    private lateinit var mainViewModel: MainViewModel
    /**
     * toggleVisibility reads this flag and statusCardsSetUp so that the enable-permissions
     * listener and the initial card setup each run only the first time their section is shown. The
     * refresh button rebuilds the cards without going through these flags.
     */
    private var permissionsStatusSetUp: Boolean = false
    private var statusCardsSetUp: Boolean = false
    /**
     * Filled in onCreate from the managed provisioning data. It supplies provisioningToken and the
     * optional device name, and it is passed unchanged into every provisionDevice call.
     */
    private lateinit var managedConfigData: ManagedConfigData
    /**
     * Set true once all SDK permissions are held. The Wi-Fi and dashboard cards and
     * initializeSdkData read it to decide whether SSID lookup and SDK start may run.
     * onRequestPermissionsResult reassigns it from the background-location grant result.
     */
    var hasAllPermissions = false

    /**
     * Empty when the managed configuration carries no token. A non-empty value selects the managed
     * branches in ensurePermissionsAreGranted and initializeData. It is compared with the stored
     * token to decide whether provisioning must run again.
     */
    private lateinit var provisioningToken: String

    private lateinit var deviceConfigurationHelper: DeviceConfigurationHelper
    private lateinit var preferencesManager: PreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(LOG_TAG, "Creating activity")
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        deviceConfigurationHelper = DeviceConfigurationHelper(applicationContext)

        val factory = ViewModelFactoryProvider(application)
        mainViewModel = ViewModelProvider(
            this,
            factory
        )[MainViewModel::class.java]

        preferencesManager = AppPreferencesManager.getInstance(applicationContext)
        managedConfigData =
            CustomerRegistrationHelper.getInstance().getProvisioningDataFromEmm(applicationContext)

        Log.d("managedConfigData", Jackson.toJson(managedConfigData).toString())

        // A missing token becomes empty, which the later isNotEmpty checks treat as having no
        // managed provisioning, so the launch URI or a scan is used instead.
        provisioningToken = managedConfigData.provisioningToken.orEmpty()

        // Runs only after every lateinit field above has been assigned, because the permission
        // flow reads provisioningToken and preferencesManager and may start provisioning straight
        // away.
        ensurePermissionsAreGranted()
        // The scanner profile is created only on devices for which isZebraDevice() returns true.
        // Other devices rely on the camera QR scan.
        if (isZebraDevice()) {
            ScanUtils.createUXIProfile(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Scanner data delivered to the running activity is acted on only while no device access token
     * is stored, so a device that is already linked ignores further scans. The source and label
     * type are only logged. The data extra, when present, is passed to
     * formatProvisionDataAndProvisionDevice. The extra keys are read from string resources.
     */
    private fun handleIntent(intent: Intent) {
        val deviceAccessToken =
            preferencesManager.getDeviceAccessToken()
        if (deviceAccessToken.isNullOrEmpty()) {
            val source: String? =
                intent.getStringExtra(resources.getString(R.string.datawedge_intent_key_source))
            val data: String? =
                intent.getStringExtra(resources.getString(R.string.datawedge_intent_key_data))
            val labelType: String? =
                intent.getStringExtra(resources.getString(R.string.datawedge_intent_key_label_type))
            if (data != null) {
                formatProvisionDataAndProvisionDevice(data)
            }
            Log.d(LOG_TAG, "Source: $source data: $data type: $labelType")
        }
    }

    /**
     * Sets up status cards
     */
    private fun setUpStatusCards() {

        // Called once from toggleVisibility and again on every refresh tap. The cards that list
        // detail rows clear them before adding new ones, so repeated calls do not duplicate rows.
        Log.d("managedConfigData", "setting up cards")

        setUpLastSyncTime()

        setupLinkCard()

        setupWifiCard()

        setupCellularCard()

        setupDashboardCard()

        setupLicenseCard()

        setupApiServices()

        setupPermissionCard()

        setupVersionCard()

        setupSyncBtn()
    }

    private fun setUpEnablePermissionsListener() {
        // Tapping the enable button on the denied card runs the whole permission decision again
        // from the start.
        binding.btnEnablePermissions.setOnClickListener {
            ensurePermissionsAreGranted()
        }
    }

    private fun setupSyncBtn() {
        // The toast only signals the tap. The refresh itself is a synchronous rebuild of all cards
        // from current preferences and view-model state.
        binding.btnRefresh.setOnClickListener {
            Toast.makeText(this, getString(R.string.syncing), Toast.LENGTH_LONG).show()
            setUpStatusCards()
        }
    }

    private fun setupLinkCard() {
        // The notice card is visible when no token is stored or the stored token is empty. The
        // safe call yields null when there is no token, and orTrue resolves that null case.
        binding.noticeCard.visibility =
            if (preferencesManager.getDeviceAccessToken()?.isEmpty().orTrue()) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.btnLinkToDashboard).setOnClickListener {
            // Devices with no camera of any kind trigger the hardware scanner through a broadcast.
            // Devices with a camera start the camera QR scan, whose result returns through
            // onActivityResult.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                launchBuiltInScanner()
            } else {
                launchCameraQRCodeScan()
            }
        }
    }

    /**
     * Sends the soft-scan start trigger as a broadcast and returns no value. The scanned data is
     * read later in handleIntent, from the intent extras named by the datawedge key resources.
     */
    private fun launchBuiltInScanner() {
        Toast.makeText(this, getString(R.string.point_scanner), Toast.LENGTH_LONG).show()
        val intent = Intent()
        intent.action = "com.symbol.datawedge.api.ACTION"
        intent.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "START_SCANNING")
        sendBroadcast(intent)
    }

    private fun setUpLastSyncTime() {
        // The line is shown only when a positive sync time is stored. DateUtils.calculateLastSync
        // returns a pair: the flag picks the minute or hour wording and the second value is the
        // count. For example, (true, 5) renders "5 minute(s)" and (false, 2) renders "2 hour(s)".
        preferencesManager.getLastSyncTime()?.let { lastSyncTime ->
            if (lastSyncTime > 0) {
                binding.tvCycleSync.visibility = View.VISIBLE
                val (isMinutes, diffSync) = DateUtils.calculateLastSync(lastSyncTime)

                if (isMinutes) {
                    binding.tvCycleSync.text = getString(
                        R.string.last_test_cycle,
                        "$diffSync minute(s)"
                    )
                } else {
                    binding.tvCycleSync.text = getString(
                        R.string.last_test_cycle,
                        "$diffSync hour(s)"
                    )
                }
            }
        }
    }

    /**
     * Sets up Wi-Fi card
     */
    private fun setupWifiCard() {
        binding.wifiCard.run {
            tvTitle.text = getString(R.string.wi_fi)
            // The SSID lookup is allowed when all permissions are held or the app runs in a work
            // profile. Otherwise the view model is told it may not read the SSID.
            val statusData = mainViewModel.retrieveCurrentSsid(
                hasAllPermissions || ManagedDeviceHelper.appInstalledOnWorkProfile(
                    this@MainActivity
                )
            )
            // In the active state, the name of the first detail entry becomes the single detail
            // row and the error background is cleared. A null result or an inactive one turns the
            // card red and hides the detail area.
            if (statusData?.isActive == true) {
                imgStatus.setImageResource(greenDot)
                tvStatus.text = getString(R.string.connected)
                val statusInfo = statusData.details.firstOrNull()?.name?.let {
                    createStatusInfo(textDescription = it)
                }
                llDetailInformation.removeAllViews()
                llDetailInformation.addView(statusInfo)
                removeErrorBackground(root, clInfoCard)
                clStatusDetail.visibility = View.VISIBLE
            } else {
                setErrorBackground(root, clInfoCard)
                imgStatus.setImageResource(redDot)
                tvStatus.text = getString(R.string.not_connected)
                clStatusDetail.visibility = View.GONE
            }
        }
    }

    /**
     * Sets up cellular status card
     */
    private fun setupCellularCard() {
        binding.cellCard.run {
            // The title uses the configured or phone-derived device name, while the connected
            // state depends only on whether a device name has been stored in preferences.
            tvTitle.text = getString(R.string.phone_name, deviceNameProvider())
            imgStatusDesc.setImageResource(R.drawable.ic_phone)
            val statusData = preferencesManager.getDeviceName()
            if (statusData.isNullOrEmpty()) {
                imgStatus.setImageResource(redDot)
                this.tvStatus.text = getString(R.string.not_connected)
            } else {
                imgStatus.setImageResource(greenDot)
                this.tvStatus.text = getString(R.string.connected)
            }
            // The detail row falls back to the "device not connected" string when preferences hold
            // no device name.
            val deviceName =
                preferencesManager.getDeviceName() ?: getString(R.string.device_not_connected)
            llDetailInformation.removeAllViews()
            val statusInfo = createStatusInfo(textDescription = deviceName)
            llDetailInformation.addView(statusInfo)
        }
    }

    /**
     * Sets up dashboard access status card
     */
    private fun setupDashboardCard() {
        binding.dashboardAccessCard.run {
            imgStatusDesc.setImageResource(R.drawable.ic_aruba_smile)
            tvTitle.text = getString(R.string.dashboard_access)
            // Dashboard access means that a non-empty device access token is stored. The
            // StatusData built below carries only this flag, once as the card state and once in a
            // single unnamed detail.
            val dashboardAccessGranted =
                !preferencesManager.getDeviceAccessToken().isNullOrEmpty()

            val statusData = StatusData(
                dashboardAccessGranted,
                details = mutableListOf(StatusDataDetail(null, dashboardAccessGranted))
            )
            if (statusData.isActive) {
                tvStatus.text = getString(R.string.yes)
                // When the device is linked, the dot follows the connection: an active Wi-Fi
                // status gives green, while cellular only or no connection gives red with the
                // error background. In every case the customer-name row comes first, if a name
                // exists, followed by the connection line.
                val wifiStatus = mainViewModel.retrieveCurrentSsid(
                    hasAllPermissions || ManagedDeviceHelper.appInstalledOnWorkProfile(
                        this@MainActivity
                    )
                )

                val cellOperator = mainViewModel.operatorStatus
                // When a customer name is stored, it is turned into a spannable row inside a fresh
                // horizontal layout. The result stays null when no name is stored, so the addView
                // calls below are skipped.
                val customerName = preferencesManager.getCustomerName().let {
                    if (it == null) {
                        null
                    } else {
                        UIUtil.createSpannableText(
                            this@MainActivity,
                            it,
                            provideLinearLayout()
                        )
                    }
                }

                llDetailInformation.removeAllViews()
                if (wifiStatus?.isActive == true) {
                    removeErrorBackground(root, clInfoCard)
                    imgStatus.setImageResource(greenDot)
                    val statusInfo = createStatusInfo(getString(R.string.using_wifi))
                    customerName?.let { llDetailInformation.addView(it) }
                    llDetailInformation.addView(statusInfo)
                } else if (cellOperator.isActive) {
                    setErrorBackground(root, clInfoCard)
                    imgStatus.setImageResource(redDot)
                    val statusInfo = createStatusInfo(getString(R.string.using_cellular))
                    customerName?.let { llDetailInformation.addView(it) }
                    llDetailInformation.addView(statusInfo)
                } else {
                    setErrorBackground(root, clInfoCard)
                    imgStatus.setImageResource(redDot)
                    val statusInfo = createStatusInfo(getString(R.string.no_connection))
                    customerName?.let { llDetailInformation.addView(it) }
                    llDetailInformation.addView(statusInfo)
                }
            } else {
                setErrorBackground(root, clInfoCard)
                imgStatus.setImageResource(redDot)
                tvStatus.text = getString(R.string.no)
                clStatusDetail.visibility = View.GONE
            }
        }
    }

    /**
     * Sets up license status card
     */
    private fun setupLicenseCard() {
        binding.licenseCard.run {
            imgStatusDesc.setImageResource(R.drawable.ic_key)
            tvTitle.text = getString(R.string.licensing)
            // The license state is observed only on devices for which isZebraDevice() returns
            // true, with the activity as lifecycle owner. Other devices hide both the info area
            // and the detail area of this card.
            if (this@MainActivity.isZebraDevice()) {
                mainViewModel.licenseStatus.observe(this@MainActivity) {
                    when (it) {
                        is LicenseState.Loading -> {
                            // The loading state shows a grey dot and leaves the detail rows as
                            // they were.
                            tvStatus.text = getString(R.string.loading_license)
                            imgStatus.setImageResource(greyDot)
                        }

                        is LicenseState.LicenseFound -> {
                            tvStatus.text = getString(R.string.no_issues)
                            imgStatus.setImageResource(greenDot)
                            // Each resolved license state rebuilds two detail rows whose dot
                            // colour matches the status dot: green for found, red for not found.
                            val licenseInfo = arrayListOf(
                                getString(R.string.license_installed),
                                getString(R.string.license_activated)
                            )
                            llDetailInformation.removeAllViews()
                            for (info in licenseInfo) {
                                val statusInfo = createStatusInfo(info, greenDot)
                                llDetailInformation.addView(statusInfo)
                            }

                            removeErrorBackground(root, clInfoCard)
                        }

                        is LicenseState.NoLicenseFound -> {
                            tvStatus.text = getString(R.string.no_license)
                            setErrorBackground(root, clInfoCard)
                            imgStatus.setImageResource(redDot)
                            val licenseInfo = arrayListOf(
                                getString(R.string.license_not_installed),
                                getString(R.string.license_not_activated)
                            )
                            llDetailInformation.removeAllViews()
                            for (info in licenseInfo) {
                                val statusInfo = createStatusInfo(info, redDot)
                                llDetailInformation.addView(statusInfo)
                            }
                        }
                    }
                }
            } else {
                clInfoCard.visibility = View.GONE
                clStatusDetail.visibility = View.GONE
            }
        }
    }

    /**
     * Sets up API Services status card
     */
    private fun setupApiServices() {
        binding.apiCard.run {
            // The card starts with a neutral background and hidden details. Its result arrives
            // asynchronously from apiServiceState, whose values are passed to StatusViewCollector
            // together with the card's status image and text views.
            clInfoCard.setBackgroundResource(R.drawable.dialog_background)
            clStatusDetail.visibility = View.GONE
            tvTitle.text = getString(R.string.api_services)
            imgStatusDesc.setImageResource(R.drawable.ic_api)
            val access =
                preferencesManager.getDeviceAccessToken()
            val uid = preferencesManager.getDeviceUid()
            // The service check starts only when both the access token and the device uid are
            // stored. Otherwise the card shows red and "not connected" immediately, without
            // contacting the view model.
            if (!access.isNullOrEmpty() && !uid.isNullOrEmpty()) {
                mainViewModel.checkApiServices(
                    preferencesManager.getDeviceAccessToken()!!,
                    preferencesManager.getDeviceUid()!!
                )

                // launchWhenStarted runs the collection only while the activity is at least
                // started and suspends it at other times.
                lifecycleScope.launchWhenStarted {
                    mainViewModel.apiServiceState.collect(StatusViewCollector(imgStatus, this@MainActivity, tvStatus))
                }
            } else {
                imgStatus.setImageResource(redDot)
                tvStatus.text = getString(R.string.not_connected)
            }
        }
    }

    /**
     * Sets up permissions status card
     */
    private fun setupPermissionCard() {

        binding.permissionCard.run {
            imgStatusDesc.setImageResource(R.drawable.ic_permissions)
            tvTitle.text = getString(R.string.permission_title)
            val permissionsStatus = permissionsStatus()
            // Counts the entries whose status is false. For example, location granted with storage
            // and camera missing gives 2, and that number is formatted into the not-granted text.
            val quantityOfPermissionsNotGranted = permissionsStatus.filterNot { it.status }.count()
            if (quantityOfPermissionsNotGranted > 0) {
                // Only the outer card is passed here, so this card's inner background never
                // changes.
                setErrorBackground(root)
                imgStatus.setImageResource(redDot)
                tvStatus.text = getString(
                    R.string.permission_not_granted,
                    quantityOfPermissionsNotGranted.toString()
                )
            } else {
                removeErrorBackground(root)
                imgStatus.setImageResource(greenDot)
                tvStatus.text = getString(R.string.all_permission_granted)
            }

            llDetailInformation.removeAllViews()
            for (permissionStatus in permissionsStatus) {
                val icon = if (permissionStatus.status) {
                    greenDot
                } else {
                    redDot
                }
                val statusInfo =
                    permissionStatus.name?.let { createStatusInfo(it, icon) }
                llDetailInformation.addView(statusInfo)
            }
        }
    }

    /**
     * Sets up agent version status card
     */
    private fun setupVersionCard() {
        binding.versionCard.run {
            imgStatusDesc.setImageResource(R.drawable.ic_version)
            tvTitle.text = getString(R.string.agent_version)

            // Asks the view model for the latest app version. The result arrives through
            // appVersionState and is handed to VersionCardCollector with this card's views. The
            // detail row below shows a fixed version string that does not depend on that result.
            mainViewModel.retrieveAppLatestVersion()

            lifecycleScope.launchWhenStarted {
                mainViewModel.appVersionState.collect(VersionCardCollector(imgStatus, this@MainActivity, tvStatus))
            }

            val statusInfo = createStatusInfo(getString(R.string.app_version, "1.2.0"))
            llDetailInformation.removeAllViews()
            llDetailInformation.addView(statusInfo)
        }
    }

    /**
     * Creates a status info using a text description and optional icon
     *
     * @param textDescription description related to the status
     * @param image id of drawable resources
     */
    private fun createStatusInfo(textDescription: String, image: Int? = null): LinearLayout {
        // Returns a centred horizontal row. When an image id is given, a square dot 10 dp wide
        // precedes grey wrap-content text. Without an image id, the row holds only the text.
        val linearLayout = provideLinearLayout()
        if (image != null) {
            val view = ImageView(this)
            val size: Int = UIUtil.dpToPixel(10.0f, this)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams(size, size))
            // marginEnd takes raw pixels, so this gap is not scaled by screen density, unlike the
            // dot size above.
            params.marginEnd = 10
            view.layoutParams = params
            view.setImageResource(image)
            linearLayout.addView(view)
        }

        val view = TextView(this)
        view.text = textDescription
        view.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grey_text_color
            )
        )
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        linearLayout.addView(view)

        return linearLayout
    }

    /**
     * Provide a linear layout
     */
    private fun provideLinearLayout(): LinearLayout {
        // Builds a new wrap-content, centred, horizontal layout for each call. It is used for
        // every status row and for the customer-name row on the dashboard card.
        val linearLayout = LinearLayout(this)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        linearLayout.layoutParams = params
        linearLayout.gravity = Gravity.CENTER
        linearLayout.orientation = LinearLayout.HORIZONTAL

        return linearLayout
    }

    /**
     * Changes the card's background color to red
     */
    private fun setErrorBackground(parentView: View, childView: View? = null) {
        // When an inner view is given, it switches to dialog_background, the same drawable the API
        // card uses as its neutral state. UIUtil then tints the outer view red.
        // removeErrorBackground mirrors this with rectangle_background and a transparent tint.
        childView?.let {
            it.setBackgroundResource(R.drawable.dialog_background)
        }
        UIUtil.customizeBackGround(ContextCompat.getColor(this, R.color.red), parentView, this)
    }

    /**
     * Removes error background and sets parent's background to none
     */
    private fun removeErrorBackground(parentView: View, childView: View? = null) {
        childView?.let {
            //sets background for child view
            it.setBackgroundResource(R.drawable.rectangle_background)
        }
        //sets background to none for parent view
        UIUtil.customizeBackGround(ContextCompat.getColor(this, android.R.color.transparent), parentView, this)
    }

    private fun toggleVisibility(
        showPermissionsDeniedCard: Boolean,
        showStatusCards: Boolean
    ) {
        // One-time setup is guarded by the two flags, while the visibility of the permissions
        // card, the scroll container and the refresh button is updated on every call.
        if (showPermissionsDeniedCard && !permissionsStatusSetUp) {
            setUpEnablePermissionsListener()
            permissionsStatusSetUp = true
        }

        if (showStatusCards && !statusCardsSetUp) {
            setUpStatusCards()
            statusCardsSetUp = true
        }

        findViewById<MaterialCardView>(R.id.mcvEnablePermissions).visibility =
            if (showPermissionsDeniedCard) View.VISIBLE else View.GONE

        findViewById<NestedScrollView>(R.id.scrollContainer).visibility =
            if (showStatusCards) View.VISIBLE else View.GONE
        binding.btnRefresh.visibility =
            if (showStatusCards) View.VISIBLE else View.GONE

        // The spinner is shown whenever the status cards are shown. It is hidden again by
        // setLoading(false) in initializeSdkData or after provisioning completes. Showing only the
        // permissions card hides it.
        setLoading(showStatusCards)
    }

    fun requestAndroid11orAbovePermissions() {
        // Marks a background-location request as pending before anything else.
        // handleAndroid11PreviousBackgroundPermissionRequest can then recognise the request on a
        // later check, and onRequestPermissionsResult clears the mark. With background location
        // held, all-files access is offered through its rationale dialog unless already granted,
        // in which case the cards are shown.
        preferencesManager.setIsRequestingBackgroundLocationPermission(true)
        if (isPermissionGranted(backgroundLocationPermission)) {
            if (!isExternalStorageManager()) {
                showFilePermissionRationale(object : OnPermissionRationale {
                    override fun result(accepted: Boolean) {
                        if (accepted) {
                            requestManagedExternalStorage()
                        } else {
                            showEnablePermissionsCard()
                        }
                    }
                })
            } else {
                showStatusCards()
            }
        } else {
            // A single-element array. onRequestPermissionsResult relies on this when it reads
            // its first entry.
            requestPermissions(arrayOf(backgroundLocationPermission), BACKGROUND_LOCATION_REQUEST_CODE)
        }
    }

    private fun requestManagedExternalStorage() {
        // Opens the system all-files-access settings screen for this package. The return lands in
        // onActivityResult under MANAGED_EXTERNAL_STORAGE_CODE, where the permission state is
        // checked again.
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        val uri: Uri = Uri.fromParts("package", this@MainActivity.packageName, null)
        intent.data = uri
        startActivityForResult(intent, MANAGED_EXTERNAL_STORAGE_CODE)
    }

    fun showStatusCards() {
        // permissions are granted, initialize data and hide permissions card
        hasAllPermissions = true
        toggleVisibility(showPermissionsDeniedCard = false, showStatusCards = true)
        initializeData()
    }

    fun showEnablePermissionsCard() {
        // permissions are denied, show permissions card
        toggleVisibility(showPermissionsDeniedCard = true, showStatusCards = false)
    }

    fun isAndroid11OrAbove(): Boolean {
        // Build.VERSION_CODES.R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    private fun handleAndroid11PreviousBackgroundPermissionRequest(): Boolean {
        // Returns true only on API 30 and above, when a background-location request is still
        // marked pending and all-files access is held. In that case it has already shown the
        // permissions card and cleared the mark, so callers stop their own handling.
        if (isAndroid11OrAbove()) {
            // A background location request is still flagged as pending: show the permissions
            // card and clear the flag.
            if (preferencesManager.isRequestingBackgroundLocationPermission() && isExternalStorageManager()) {
                showEnablePermissionsCard()
                preferencesManager.setIsRequestingBackgroundLocationPermission(false)
                return true
            }
        }
        return false
    }

    /**
     * Method that ensures that all the necessary permissions are granted before initializing data
     */
    private fun ensurePermissionsAreGranted() {
        // Starts from the SDK's permission list. On Android 11 and above, background location must
        // be requested separately from foreground location, so it is removed here and handled in
        // its own steps.
        val permissionsRequested = CapeSDK.PERMISSIONS.toMutableList()

        if (isAndroid11OrAbove()) {
            permissionsRequested.remove(backgroundLocationPermission)
        }

        // Managed branch: permissions are requested without rationale dialogs and without a
        // listener. Each sleep holds the calling thread for 500 ms between the requests and the
        // final check, which uses the full SDK list including background location.
        if (provisioningToken.isNotEmpty()) {
            PermissionsHelper.checkPermissions(
                context = this,
                permissions = permissionsRequested,
                permissionsListener = null,
                showPermissionsRationale = false
            )
            Thread.sleep(500)
            if (isAndroid11OrAbove() && isZebraDevice()) {
                PermissionsHelper.checkPermissions(
                    context = this,
                    permissions = listOf(backgroundLocationPermission),
                    permissionsListener = null,
                    showPermissionsRationale = false
                )
            }
            Thread.sleep(500)

            // If every permission is granted, the cards are shown and the token is compared with
            // the stored one. A different token triggers provisioning. An equal token goes to
            // showStatusCards, whose own toggle call finds the cards already set up and then runs
            // initializeData.
            if (PermissionsHelper.checkAllPermissionsGranted(
                    this,
                    CapeSDK.PERMISSIONS
                )
            ) {
                hasAllPermissions = true
                toggleVisibility(showPermissionsDeniedCard = false, showStatusCards = true)
                if (provisioningToken != preferencesManager.getProvisioningToken()) {
                    provisionDevice(provisioningToken)
                } else {
                    showStatusCards()
                }
            } else {
                showEnablePermissionsCard()
            }
        } else {
            // Unmanaged branch with the foreground set granted. On API 30 and above, devices for
            // which isZebraDevice() is true also need background location and all-files access.
            // All other devices go straight to the status cards.
            if (PermissionsHelper.checkAllPermissionsGranted(this, permissionsRequested)) {
                if (isAndroid11OrAbove() && isZebraDevice()) {
                    if (PermissionsHelper.checkAllPermissionsGranted(
                            context = this,
                            permissions = listOf(backgroundLocationPermission)
                        )
                    ) {
                        // With both extra grants held, the cards are shown. Otherwise the
                        // all-files rationale either opens the settings screen or falls back to
                        // the permissions card.
                        if (isExternalStorageManager()) {
                            hasAllPermissions = true
                            showStatusCards()
                        } else {
                            showFilePermissionRationale(object : OnPermissionRationale {
                                override fun result(accepted: Boolean) {
                                    if (accepted) {
                                        requestManagedExternalStorage()
                                    } else {
                                        showEnablePermissionsCard()
                                    }
                                }
                            })
                        }
                    } else {
                        // Background location is missing here. A request still marked pending from
                        // an earlier attempt ends the check early through the helper.
                        if (handleAndroid11PreviousBackgroundPermissionRequest()) return
                        if (PermissionsHelper.checkAllPermissionsGranted(
                                context = this,
                                permissions = listOf(backgroundLocationPermission)
                            )
                        ) {
                            showPermissionsRationale(object : OnPermissionRationale {
                                override fun result(accepted: Boolean) {
                                    if (accepted) {
                                        requestAndroid11orAbovePermissions()
                                    } else {
                                        showEnablePermissionsCard()
                                    }
                                }
                            })
                        }

                        // The all-files rationale is shown whenever that access is missing,
                        // independently of the background-location step above.
                        if (!isExternalStorageManager()) {
                            showFilePermissionRationale(object : OnPermissionRationale {
                                override fun result(accepted: Boolean) {
                                    if (accepted) {
                                        requestManagedExternalStorage()
                                    } else {
                                        showEnablePermissionsCard()
                                    }
                                }
                            })
                        }
                    }
                } else {
                    showStatusCards()
                }

            } else {
                // The foreground set is not fully granted. After the pending-request check, a
                // rationale dialog is shown. Accepting requests the reduced list through
                // PermissionsHelper, with a listener that receives this activity. Declining shows
                // the permissions card.
                if (handleAndroid11PreviousBackgroundPermissionRequest()) return


                showPermissionsRationale(object : OnPermissionRationale {
                    override fun result(accepted: Boolean) {
                        if (accepted) {
                            PermissionsHelper.checkPermissions(applicationContext, permissionsRequested, MainActivityPermissionsListener(this@MainActivity))
                        } else {
                            showEnablePermissionsCard()
                        }
                    }
                })
            }
        }
    }

    private fun isExternalStorageManager(): Boolean {
        // Environment.isExternalStorageManager is the platform check for all-files access that
        // exists from API 30.
        return Environment.isExternalStorageManager()
    }

    fun showPermissionsRationale(onPermissionRationale: OnPermissionRationale) {
        // The same callback is wrapped in separate accept and reject objects, which are passed to
        // UIUtil's rationale dialog.
        UIUtil.showPermissionsRationale(
            this,
            PermissionsRationaleAccept(onPermissionRationale),
            PermissionsRationaleReject(onPermissionRationale)
        )
    }

    private fun showFilePermissionRationale(onPermissionRationale: OnPermissionRationale) {
        UIUtil.showFilePermissionRationale(
            this,
            FilePermissionRationaleAccept(onPermissionRationale),
            FilePermissionRationaleReject(onPermissionRationale)
        )
    }

    /**
     * Initiates QR code scan.
     */
    private fun launchCameraQRCodeScan() {
        Log.d(LOG_TAG, "Launch QR code scan")
        // The scan is limited to QR codes, with no beep, the barcode image kept and any
        // orientation allowed. IntentIntegrator.parseActivityResult reads the result back in
        // onActivityResult.
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setPrompt(getString(R.string.place_qr_code_image_in_frame))
        integrator.setBeepEnabled(false)
        integrator.setBarcodeImageEnabled(true)
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    /**
     * Provisions the device when a new provisioning token is available,
     * otherwise initializes SDK data
     */
    private fun initializeData() {
        // There are three outcomes. A managed token that differs from the stored one provisions
        // the device. An equal token starts the SDK directly. No managed token falls back to the
        // launch URI.
        if (provisioningToken.isNotEmpty()) {
            if (provisioningToken != preferencesManager.getProvisioningToken()) {
                provisionDevice(provisioningToken)
            } else {
                initializeSdkData()
            }
        } else {
            decodeDeviceProvisioningValues()
        }
    }

    /**
     * Initializes SDK when a device access token is available
     */
    private fun initializeSdkData(forceRestartSdk: Boolean = false) {
        // Everything inside runs on the UI thread, so the method can be called from the
        // provisioning callback as well as from UI code. Without a stored access token, only the
        // spinner is hidden and the SDK is not started.
        runOnUiThread {
            val deviceAccessToken =
                preferencesManager.getDeviceAccessToken()
            if (deviceAccessToken.isNullOrEmpty()) {
                setLoading(false)
                Log.e(LOG_TAG, "Device Access Token not available")
            } else {
                Log.i(LOG_TAG, "Creating Cape SDK instance")
                // Two different initializeSdk calls are made here. This one takes the activity.
                // The one inside runBlocking takes the restart flag and blocks the UI thread until
                // it returns. The flag is true after a successful provisioning.
                initializeSdk(this)
                setLoading(false)
                configureDevice()
                if (hasAllPermissions || ManagedDeviceHelper.appInstalledOnWorkProfile(this@MainActivity)) {
                    runBlocking {
                        initializeSdk(forceRestartSdk)
                    }
                } else {
                    setLoading(false)
                    Log.e(LOG_TAG, "Permission not granted")
                }
            }
        }
    }

    private fun configureDevice() {
        // Runs only when a device uid is stored. takeIf turns a null or empty group uid or node
        // uid into null, so an empty stored value such as "" is sent as absent rather than as an
        // empty id.
        preferencesManager.getDeviceUid()?.let { deviceUid ->
            val deviceName = deviceNameProvider()
            val dashGroupUid = preferencesManager.getDashGroupUid().takeIf { it.isNullOrEmpty() == false }
            val hierarchyNodeUid = preferencesManager.getHierarchyNodeUid().takeIf { it.isNullOrEmpty() == false }
            val deviceConfigurationRequest = DeviceConfigurationRequest(
                deviceName = deviceName,
                dashGroupUid = dashGroupUid,
                hierarchyNodeUid = hierarchyNodeUid
            )
            deviceConfigurationHelper.configureDevice(
                deviceUid = deviceUid,
                deviceConfigurationRequest = deviceConfigurationRequest
            )
        }
    }

    /**
     * Provisions the device with the encrypted data from the launch intent, if present
     */
    private fun decodeDeviceProvisioningValues() {
        // Reads the query parameter named by the qr_encrypted_data resource from the launch
        // intent's URI. When the parameter is present, its value is provisioned. When there is no
        // URI or no such parameter, the SDK is started with whatever token is already stored.
        intent.data?.getQueryParameter(getString(R.string.qr_encrypted_data))?.let { provisionDataExtra ->
            provisionDevice(provisionDataExtra)
        } ?: run {
            initializeSdkData()
        }
    }

    /**
     * Provisions the device using the encrypted data value
     *
     * @param encryptedProvisioningData encrypted data used to provision device
     */
    private fun provisionDevice(encryptedProvisioningData: String) {
        // The spinner stays up until the callback. The managed token is saved only on success,
        // only when it is non-empty, and only when it differs from the stored one, so a later
        // launch with the same token skips provisioning. The SDK is then started with a forced
        // restart exactly when provisioning succeeded.
        setLoading(true)
        CustomerRegistrationHelper.getInstance()
            .provisionDevice(managedConfigData, this, encryptedProvisioningData,
                object : CustomerRegistrationHelper.ProvisionDeviceListener {
                    override fun onCompleted(successful: Boolean) {
                        if (successful && provisioningToken.isNotEmpty()) {
                            if (provisioningToken != preferencesManager.getProvisioningToken()) {
                                preferencesManager.saveProvisioningToken(provisioningToken)
                            }
                        }
                        setLoading(false)
                        showSuccessfulProvision(successful)
                        initializeSdkData(successful)
                    }
                })
    }

    private fun showSuccessfulProvision(isSuccessful: Boolean) {
        // Only a successful provisioning shows the dialog, which has no click handler. The
        // dashboard, cellular, link and API cards are then rebuilt because they read the token and
        // names that provisioning has just stored.
        if (isSuccessful) {
            runOnUiThread {
                UIUtil.customDialog(
                    dialogTitle = getString(R.string.well_done_title),
                    description = getString(R.string.well_done_message),
                    descriptionImg = R.drawable.well_done,
                    okBtnText = getString(R.string.continue_text),
                    context =  this,
                    onBtnClick =  null
                )
                Log.d(LOG_TAG, "Dialog dismissed")
                setupDashboardCard()
                setupCellularCard()
                setupLinkCard()
                setupApiServices()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (requestCode == MANAGED_EXTERNAL_STORAGE_CODE && isAndroid11OrAbove()) {
            // Evaluated as (no all-files access and isZebraDevice) or not hasAllPermissions.
            // Either case goes back through requestAndroid11orAbovePermissions, and otherwise the
            // cards are shown.
            if (!isExternalStorageManager() && isZebraDevice() || !hasAllPermissions) {
                requestAndroid11orAbovePermissions()
            } else {
                showStatusCards()
            }
        }
        if (result != null) {
            // A cancelled scan has null contents. It is logged and the SDK is started without
            // provisioning.
            if (result.contents != null) {
                val scanResult: String = result.contents
                formatProvisionDataAndProvisionDevice(scanResult)
            } else {
                Log.e(LOG_TAG, "Error scanning QR code")
                initializeSdkData()
            }
        } else {
            Log.e(LOG_TAG, "Error scanning QR code")
            initializeSdkData()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("RegExpRedundantEscape")
    private fun formatProvisionDataAndProvisionDevice(data: String){
        Log.d(LOG_TAG, "QR code scanned successfully")
        val cleanedUrl = data.replace("[a-z]+://main\\?encrypted=".toRegex(), "")
        if (cleanedUrl.isNotEmpty()) {
            Log.d(LOG_TAG, cleanedUrl)
            provisionDevice(cleanedUrl)
        } else {
            Log.e(LOG_TAG, "Error scanning QR code")
            initializeSdkData()
        }
    }

    /**
     * Shows or hides loading
     *
     * @param isLoading flag that indicates if progress bar will be shown or not
     */
    private fun setLoading(isLoading: Boolean) {
        // The visibility change is posted to the UI thread, so callers on any thread can use this
        // method.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility =
                if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Inflates option menu
     *
     * @param menu menu where help option will be added
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Function that listen to events of the option menu. Currently, only have one option which is
     * showing a help screen on how to use the app properly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.showcaseHelp -> {
                showHelp()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the background-location request code is acted on. Results for any other code are
        // ignored here.
        when (requestCode) {
            BACKGROUND_LOCATION_REQUEST_CODE -> {
                // The pending mark is cleared first, so a later ensurePermissionsAreGranted does
                // not treat this request as still outstanding.
                preferencesManager.setIsRequestingBackgroundLocationPermission(false)
                // The request at BACKGROUND_LOCATION_REQUEST_CODE carries one permission, the
                // background location; an interrupted request comes back with empty arrays.
                if (isAndroid11OrAbove() && permissions.firstOrNull() == backgroundLocationPermission) {
                    // A grant sets the flag when every other SDK permission is held as well.
                    hasAllPermissions = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED &&
                        PermissionsHelper.checkAllPermissionsGranted(this, CapeSDK.PERMISSIONS)
                    // permissions are denied
                    if (!hasAllPermissions && !ManagedDeviceHelper.appInstalledOnWorkProfile(this)) {
                        // Denied outside a work profile shows the permissions card. In a work
                        // profile, a denial falls through to the branches below.
                        showEnablePermissionsCard()
                    }
                    else if (!isExternalStorageManager() && isZebraDevice()) {
                        // On a device for which isZebraDevice() is true, all-files access is still
                        // missing. Because background location is now held,
                        // requestAndroid11orAbovePermissions goes straight to the all-files
                        // rationale.
                        requestAndroid11orAbovePermissions()
                    } else {
                        // permissions are granted, initialize data and hide permissions card
                        showStatusCards()
                    }
                }
            }
        }
    }

    /**
     * Shows help screen
     */
    private fun showHelp() {
        UIUtil.customDialog(
            dialogTitle = getString(R.string.help_title),
            description = getString(R.string.help_message),
            descriptionImg = R.drawable.device_help,
            okBtnText = getString(R.string.got_it),
            context =  this,
            onBtnClick = null
        )
    }

    /**
     * Shows device incompatibility message
     */
    private fun showIncompatibilityMessage() {
        // Pressing the button does not dismiss the dialog automatically. The OK button finishes
        // the activity and ends the process with status 0.
        MaterialDialog(this).show {
            title(R.string.device_not_compatible_title)
            message(R.string.device_not_compatible_message)
            positiveButton(R.string.global_ok) {
                finish()
                exitProcess(0)
            }
            noAutoDismiss()
        }
    }

    /**
     * Provides the permission status for the specified permissions
     *
     * @return A list containing the status information for each permission
     */
    private fun permissionsStatus(): MutableList<StatusDataDetail> {
        // Three fixed entries in display order. Location counts as granted only when both fine and
        // coarse location are held.
        return mutableListOf(
            StatusDataDetail(
                getString(R.string.location),
                isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isPermissionGranted(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ),
            StatusDataDetail(
                getString(R.string.storage),
                storageStatus()
            ),
            StatusDataDetail(
                getString(R.string.camera),
                isPermissionGranted(Manifest.permission.CAMERA)
            )
        )
    }

    private fun storageStatus(): Boolean {
        // On API 30 and above, devices for which isZebraDevice() is true report all-files access.
        // All other devices require both the read and the write storage grants.
        return if (isAndroid11OrAbove() && isZebraDevice()) {
            isExternalStorageManager()
        } else {
            isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Checks whether a specific permission is granted
     *
     * @param permissionToCheck The name of the permission to check
     * @return `true` if the permission is granted, `false` otherwise
     */
    private fun isPermissionGranted(
        permissionToCheck: String
    ): Boolean {
        val permissionStatus = checkSelfPermission(permissionToCheck)
        return permissionStatus == PackageManager.PERMISSION_GRANTED
    }

    private fun deviceNameProvider(): String {
        // A device name from the managed configuration takes precedence over the name phoneName
        // derives from the device.
        return managedConfigData.deviceName ?: phoneName(this)
    }

    companion object {
        private const val LOG_TAG = "ZEBRA_POC"
        /**
         * Request codes 2 and 22 route results in onRequestPermissionsResult and onActivityResult.
         * They must stay distinct from each other and from the scanner's request code.
         */
        private const val BACKGROUND_LOCATION_REQUEST_CODE = 2
        private const val backgroundLocationPermission = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        private const val MANAGED_EXTERNAL_STORAGE =
            "android.permission.MANAGE_EXTERNAL_STORAGE"
        private const val MANAGED_EXTERNAL_STORAGE_CODE = 22
    }

    /**
     * A single callback used by every rationale dialog in this activity. Every caller maps a false
     * result to showEnablePermissionsCard.
     */
    interface OnPermissionRationale {
        fun result(accepted: Boolean)
    }
}
