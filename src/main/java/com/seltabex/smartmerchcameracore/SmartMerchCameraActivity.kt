/*
 * Runs a camera screen that lets the user take a photo only while the phone is held close to
 * level, using accelerometer and magnetometer readings as a guide. Intent extras configure
 * GalleryManager with a save folder, project, scene and guid. The inner Preview class opens the
 * back camera, picks the picture and preview sizes, and resizes the SurfaceView. Both sensor
 * listeners store their latest readings and call updateSensorLine, which sets the position status
 * that colours the level line and the capture button. takePhoto only works when that status allows
 * it, and PhotoHandler saves the JPEG with its angle metadata, refreshes the thumbnail and
 * restarts the preview.
 */
package com.seltabex.smartmerchcameracore

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.seltabex.smartmerchcameracore.capability.getCapabilities
import com.seltabex.smartmerchcameracore.configuration.CameraConfiguration
import com.seltabex.smartmerchcameracore.parameter.Resolution
import com.seltabex.smartmerchcameracore.parameter.camera.getCameraParameters
import com.seltabex.smartmerchcameracore.selector.aspectRatio
import com.seltabex.smartmerchcameracore.selector.firstAvailable
import com.seltabex.smartmerchcameracore.selector.highestResolution

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle: onCreate builds the views and may create the Preview, onResume registers the sensors
 * and reopens the camera, and onPause releases the sound player, the camera and the sensor
 * listeners. The outcome goes back to the caller through setResult, either RESULT_OK with GUID and
 * COUNT or RESULT_CANCELED.
 */
class SmartMerchCameraActivity : AppCompatActivity() {

    private var mAudioManager: AudioManager? = null // Device audio manager

    /**
     * init() creates this player again on each call and onPause releases it, so it is null between
     * pause and resume; ShutterHandler's safe calls play nothing then.
     */
    private var mCameraSoundPlayer: MediaPlayer? = null

    private lateinit var mButton: RoundButton // Round button used to capture

    private lateinit var mLastImage: ImageView // Image view to show the last captured image

    private lateinit var mSurfaceView: SurfaceView // Surface view

    private var mPreview: Preview? = null // Image Preview

    private lateinit var mBusyIndicator: RelativeLayout // Short animation

    private lateinit var mVersion: TextView

    private lateinit var mOrientationLock: ImageView // Lock icon shown when the device orientation differs from the first image
    /**
     * Holds the save path, project, scene and guid, and supplies ids, file names and the
     * orientation of the first image.
     */
    private lateinit var galleryManager: GalleryManager

    private lateinit var mRecaptureImage: ImageView

    /**
     * Id picked in the gallery for replacement. Zero means the next capture gets a fresh id, and
     * PhotoHandler resets it to zero after every picture.
     */
    private var recaptureId: Int = 0
    /**
     * Set to true when the camera permission was missing at check time. In that case onCreate
     * skips creating the Preview, and the Preview created later opens the camera immediately
     * instead of waiting for a surface callback.
     */
    private var needOpenCameraAfterGranted: Boolean = false
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private val permissionCode = 100

    private var mSensorManager: SensorManager? = null

    /**
     * A sensor to find the direction to which device is pointing. Unit - microTesla
     */
    private var mMagneticSensor: Sensor? = null

    /**
     * A sensor  to find device orientation. Unit - m/sec2
     */
    private var mAcceleratorSensor: Sensor? = null

    /**
     * Exif orientation code (6, 1 or 3) chosen by updateSensorLine, written into the metadata of
     * the next photo.
     */
    private var mLastOrientation = 0

    private val logTag: String = "SmCamera [Main]"

    /**
     * Thresholds in degrees. The status is good when |pitch| < 22 and |roll| < 5, bad when |pitch|
     * < 35 and |roll| < 15, and wrong otherwise. For example, pitch 30 with roll 3 gives bad.
     */
    private var mPitchGoodDiff = 22f

    private var mRollGoodDiff = 5f

    private var mPitchBadDiff = 35f

    private var mRollBadDiff = 15f

    /**
     * True from the takePicture call until onPictureTaken. While it is set, updateSensorLine stops
     * overwriting the stored pitch, roll and azimuth, so the saved metadata holds the angles from
     * the moment of the press.
     */
    private var mCapturing: AtomicBoolean = AtomicBoolean()

    /**
     * An instance of the class that saves the captured picture
     */
    private val mPhotoHandler: PhotoHandler = PhotoHandler()

    /**
     * An instance of the class to play shutter sound when a picture is taken
     */
    private val mShutterHandler: ShutterHandler = ShutterHandler()

    /**
     * Represents status of picture position
     */
    private var mPositionStatus: PositionStatus = PositionStatus.PositionWrong

    /**
     * Line representing sensor data
     */
    private lateinit var mSensorLine: View

    /**
     * Layout that covers the screen
     */
    private lateinit var mMainLayout: RelativeLayout

    /**
     * Last values of the magnetic sensor
     */
    private var mLastMagneticValues: FloatArray = FloatArray(3)

    /**
     * Position in gravitation field in m/sec2
     */
    private var mLastAcceleratorValues: FloatArray = FloatArray(3)

    /**
     * Angles frozen at capture time. mLastRoll is stored as 90 + roll, so a roll of -90 is saved
     * as 0.
     */
    private var mLastPitch: Float = 0f

    private var mLastRoll: Float = 0f
    private var mLastAzimuth: Float = 0f

    /**
     * Highest saved id, read in onCreate. PhotoHandler pre-increments it for each new
     * (non-recapture) photo.
     */
    private var lastId: Int = 0

    /**
     * Status changes go through this setter so the button and line colours always follow the
     * status.
     */
    private fun setMPositionStatus(value: PositionStatus) {
        mPositionStatus = value
        updateCaptureIconAndLine(mPositionStatus)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sm_activity_main)

        galleryManager = GalleryManager(this)

        // Each extra is copied only when present. getStringExtra returns null for a value that is
        // not a String, and the !! would then throw.
        if (intent.hasExtra("PATH2SAVE")) {
            val dir = intent.getStringExtra("PATH2SAVE")!!
            galleryManager.pathToSave = File(dir)
        }

        if (intent.hasExtra("PROJECT")) {
            val project = intent.getStringExtra("PROJECT")!!
            galleryManager.project = project
        }

        if (intent.hasExtra("SCENE")) {
            val scene = intent.getStringExtra("SCENE")!!
            galleryManager.scene = scene
            val sceneView = findViewById<TextView>(R.id.scene_view)
            sceneView.text = galleryManager.scene
        }

        if (intent.hasExtra("GUID")) {
            val guid = intent.getStringExtra("GUID")!!
            galleryManager.guid = guid
        }

        lastId = galleryManager.lastId()
        val displaymetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displaymetrics)

        val height = displaymetrics.heightPixels
        val width = displaymetrics.widthPixels
        // Long side divided by short side, so the value is at least 1 in either orientation. For
        // example, 1080x2340 gives about 2.167.
        ratio = if (width > height) 1f * width / height else 1f*height/width

        // The thumbnail is 30% of the screen width, and its height comes from the ratio. For
        // example, 1080 wide gives 324, and 324 / 2.167 truncates to 149.
        previewWidth = (width * 0.3f).toInt()
        previewHeight =  (previewWidth/ratio).toInt()

        // Views must be bound before this point, because creating a Preview needs mSurfaceView.
        initUI ()

        checkAndRequestPermissions()

        // The Preview is created here only when no camera-permission request is pending. With
        // needOpen false it opens the camera on the surfaceCreated callback. Below API 23 the flag
        // stays false, so this branch always runs.
        if (!needOpenCameraAfterGranted)
            mPreview = Preview(mSurfaceView, needOpenCameraAfterGranted)
    }

    /**
     * Also called after setContentView in onConfigurationChanged, so every lateinit view is
     * rebound to the new layout.
     */
    private fun initUI() {
        mSurfaceView = findViewById(R.id.surface_view)
        // Button Listener used to capture image
        mButton = findViewById(R.id.capture)
        mButton.setOnClickListener { takePhoto() }
        mLastImage = findViewById(R.id.lastImage)
        mOrientationLock = findViewById(R.id.orientationLock)
        mRecaptureImage = findViewById(R.id.recaptureImage)
        mSensorLine = findViewById(R.id.sensorLine)
        mBusyIndicator = findViewById(R.id.busyIndicator)
        mMainLayout = findViewById(R.id.main_layout)
        mVersion = findViewById(R.id.version_title)

        mVersion.text = version

        // Restores the thumbnail of the last saved photo. It is decoded at a quarter of its size
        // through optionsImage, scaled to the preview size, and rotated to match the first image's
        // orientation.
        if (lastId > 0) {
            val lastImageUri = galleryManager.getFileNameById(lastId)
            // An empty name means there is no file for that id, so the thumbnail stays as it is.
            if (lastImageUri.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeFile(lastImageUri, optionsImage)
                val bScaled = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, false)
                val degrees = exifOrientationToDegrees(galleryManager.getFirstImageOrientation())
                mLastImage.setImageBitmap(bScaled.rotate(degrees))

                if (mLastImage.visibility != View.VISIBLE)
                    mLastImage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The when block adds at most one permission per call, with the camera checked first. Storage
     * is requested only on a later call, once the camera is granted, and
     * onRequestPermissionsResult makes that call. When nothing is missing and the camera had been
     * missing before, the else branch creates a Preview that opens straight away.
     */
    private fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var permissionsNeeded = arrayOf<String>()

            when {
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                    needOpenCameraAfterGranted = true
                    permissionsNeeded = permissionsNeeded.plus(Manifest.permission.CAMERA)
                }
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> {
                    permissionsNeeded = permissionsNeeded.plus(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }

            if (permissionsNeeded.isNotEmpty()) {
                requestPermissions(permissionsNeeded, permissionCode)
            } else if (needOpenCameraAfterGranted) {
                mPreview = Preview(mSurfaceView, needOpenCameraAfterGranted)
            }
        }
    }

    /**
     * The !! on mSensorManager relies on init() having run in onResume, which Android always calls
     * before onPause. Only IOException is caught here.
     */
    public override fun onPause() {
        super.onPause()

        try {
            mCameraSoundPlayer?.release()
            mCameraSoundPlayer = null

            mPreview?.cameraStop()
            mSensorManager!!.unregisterListener(mMagneticSensorListener)
            mSensorManager!!.unregisterListener(mAcceleratorSensorListener)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Reopens the camera here only if the surface still exists. Otherwise the surfaceCreated
     * callback opens it, and cameraOpen returns early if a camera is already open.
     */
    override fun onResume() {
        super.onResume()
        init()
        if (mPreview != null && mSurfaceView.holder.surface?.isValid == true)
            mPreview?.cameraOpen()
    }

    /**
     * Stops the old camera, inflates the layout again and rebinds the views. The new Preview uses
     * needOpen false, so the camera opens through the new surface's callback.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mPreview?.cameraStop()
        setContentView(R.layout.sm_activity_main)
        initUI()
        init()
        mPreview = Preview(mSurfaceView, false)
    }

    /**
     * Request code 101 comes from onLastImageClick, which opens GalleryActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101) {
            // lastId() is used as the count here, and 0 means the gallery was emptied, so the
            // thumbnail is hidden.
            val count = galleryManager.lastId()
            // clear all images
            if (count == 0)
                mLastImage.visibility  = View.GONE

            if (resultCode == Activity.RESULT_OK) {
                // show selected image
                recaptureId = data!!.getIntExtra("RECAPTURE_ID", 0)
                val imgUri = galleryManager.getFileNameById(recaptureId)

                if (imgUri.isNotEmpty()) {
                    val bitmap = BitmapFactory.decodeFile(imgUri, optionsImage)
                    val bScaledGallery = bitmap.rotate(exifOrientationToDegrees(galleryManager.getFirstImageOrientation()))

                    // Before layout the surface is 0x0, and Bitmap.createScaledBitmap throws for a
                    // zero size, so the overlay is hidden instead.
                    if (mSurfaceView.width > 0 && mSurfaceView.height > 0) {
                        mRecaptureImage.setImageBitmap(
                            Bitmap.createScaledBitmap(
                                bScaledGallery, mSurfaceView.width, mSurfaceView.height, false
                            )
                        )
                        // Shows the photo being replaced across the whole preview surface as a
                        // guide.
                        mRecaptureImage.visibility = View.VISIBLE
                    } else {
                        mRecaptureImage.visibility = View.INVISIBLE
                    }
                }
            }
            if (resultCode == Activity.RESULT_CANCELED)
                mRecaptureImage.visibility = View.INVISIBLE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionCode) {
            // One toast is shown for each entry in grantResults.
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "permissions granted", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "permissions denied", Toast.LENGTH_LONG).show()
                }
            }
            // Rechecks so the next missing permission is requested, or the preview is created once
            // all are granted. After a denial the preview is still created if the camera is granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                checkAndRequestPermissions()
            else if (needOpenCameraAfterGranted && Manifest.permission.CAMERA !in permissions)
                mPreview = Preview(mSurfaceView, needOpenCameraAfterGranted)
        }
    }

    /**
     * Asks for confirmation. On yes it deletes the session's files through galleryManager and
     * returns RESULT_CANCELED to the caller.
     */
    fun onCloseClick(view: View) {
        AlertDialog.Builder(this)
            .setTitle(R.string.smQuit)
            .setMessage(R.string.smCancelQuestion)
            .setPositiveButton(R.string.smYes) { _, _ ->
                galleryManager.removeFiles()
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
            .setNegativeButton(R.string.smNo) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    /**
     * On confirmation it returns RESULT_OK with the guid and the photo count before finishing.
     */
    fun onDoneClick(view: View) {
        AlertDialog.Builder(this)
            .setTitle(R.string.smQuit)
            .setMessage(R.string.smDoneQuestion)
            .setPositiveButton(R.string.smYes) { _, _ ->
                prepareResult()
                finish()
            }
            .setNegativeButton(R.string.smNo) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    private fun prepareResult() {
        val returnIntent = Intent()
        returnIntent.putExtra("GUID", galleryManager.guid)
        // COUNT is the number of ids galleryManager lists now, which can differ from lastId after
        // deletions.
        returnIntent.putExtra("COUNT", galleryManager.getIds().size)
        setResult(Activity.RESULT_OK, returnIntent)
    }

    /**
     * Volume up skips capture while the busy indicator is visible, and volume down always calls
     * takePhoto. takePhoto itself still returns early when the position is wrong.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> return if (mBusyIndicator.visibility == View.VISIBLE) {
                true
            } else {
                takePhoto()
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                takePhoto()
                return true
            }
        }
        return true
    }

    /**
     * Passes the same four values the activity received, so the gallery shows the same set of
     * photos. The result arrives in onActivityResult with code 101.
     */
    fun onLastImageClick(view: View) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("PATH2SAVE", galleryManager.pathToSave.absolutePath)
        intent.putExtra("PROJECT", galleryManager.project)
        intent.putExtra("SCENE", galleryManager.scene)
        intent.putExtra("GUID", galleryManager.guid)
        startActivityForResult(intent, 101)
    }

    /**
     * A method to init the activity. This is done on resume and on configuration change.
     */
    private fun init() {
        // Get the Sensor Manager
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Get the audio manager
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Magnetic sensor to find direction
        mMagneticSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // Listeners are registered only for sensors the device has, at the normal delay. Without a
        // magnetometer, mLastMagneticValues stays all zeros and updateSensorLine replaces it with
        // ones.
        if (null != mMagneticSensor) {
            // Listener called when Magnetic field changes
            mSensorManager!!.registerListener(
                mMagneticSensorListener,
                mMagneticSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        // Accelerator sensor to calculate rotation angle around horizontal axis
        mAcceleratorSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (null != mAcceleratorSensor) {
            // Listener called when Gravitational field changes
            mSensorManager!!.registerListener(
                mAcceleratorSensorListener,
                mAcceleratorSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // The previous player is released first, so repeated init calls (on resume and on
        // configuration change) keep at most one player.
        mCameraSoundPlayer?.release()
        mCameraSoundPlayer = MediaPlayer.create(this@SmartMerchCameraActivity, R.raw.sm_photo)
    }

    /**
     * Method to take a photo
     */
    private fun takePhoto() {

        // Returns before showing the busy indicator, so a wrong position gives no visible
        // response.
        if (mPositionStatus == PositionStatus.PositionWrong)
            return

        mBusyIndicator.visibility = View.VISIBLE
        if (null != mPreview) {
            try {
                // Set before takePicture so the angles freeze right away. Any exception, including
                // the missing-camera one thrown just below, clears the flag and hides the
                // indicator.
                mCapturing.set(true)
                (mPreview?.mCamera ?: throw IllegalStateException("No camera"))
                    .takePicture(mShutterHandler, null, mPhotoHandler)
            } catch (e: Exception) {
                mCapturing.set(false)
                mBusyIndicator.visibility = View.GONE
                Log.d(logTag, "Capture failed")
            }

        }
    }

    /**
     * Calculates pitch and roll from the last sensor values, updates the position status,
     * the orientation lock and the sensor line.
     */
    private fun updateSensorLine() {
        // The stored array is event.values itself, so the method copies it before scaling and
        // leaves the stored readings unchanged. Each value is multiplied by 10^6, and an all-zero
        // vector becomes ones so the calculator never receives a zero vector.
        val magneticValues = mLastMagneticValues.copyOf()
        // Scale each value by 10^6
        magneticValues[0] = magneticValues[0] * 1000000f
        magneticValues[1] *= 1000000f
        magneticValues[2] *= 1000000f
        if (magneticValues[0] == 0f && magneticValues[1] == 0f && magneticValues[2] == 0f) {
            magneticValues[0] = 1f
            magneticValues[1] = 1f
            magneticValues[2] = 1f
        }

        // The result is read as index 0 = roll, index 1 = azimuth and index 2 = pitch.
        val angles = SensorCalculator.calcPitchAndRoll(mLastAcceleratorValues, magneticValues)
        var roll = angles[0]
        val pitch = angles[2]
        // While a capture is pending, the line still updates but the saved angles stay frozen.
        if (!mCapturing.get()) {
            mLastPitch = pitch
            mLastRoll = 90 + roll
            mLastAzimuth = angles[1]
        }

        var absRoll = Math.abs(roll)
        val absPitch = Math.abs(pitch)
        // A value of 0 means there is no first image yet. orientationMatches treats that as
        // matching any orientation.
        val firstImageOrientation = galleryManager.getFirstImageOrientation()
        // Exif orientation of the device: portrait by default, landscape when rolled sideways
        var orientation = 6
        // Roll strictly between 50 and 140 counts as sideways, and the roll is measured from 90.
        // For example, roll 100 gives absRoll 10, orientation 3 and an adjusted roll of 190, while
        // roll -95 gives absRoll 5, orientation 1 and -185.
        if (absRoll > 50 && absRoll < 140) {
            absRoll = Math.abs(absRoll - 90)
            orientation = if (roll > 0) 3 else 1
            roll += if (roll > 0) 90f else -90f
        }

        // Once a first image exists, every later photo must share its orientation, otherwise the
        // status is forced to wrong.
        val orientationMatches = firstImageOrientation == 0 || orientation == firstImageOrientation
        // Example: pitch 10, adjusted roll 3 and a matching orientation give good, while the same
        // angles with pitch 30 give bad.
        setMPositionStatus(
            if (absPitch < mPitchGoodDiff && absRoll < mRollGoodDiff && orientationMatches)
                PositionStatus.PositionGood
            else if (absPitch < mPitchBadDiff && absRoll < mRollBadDiff && orientationMatches)
                PositionStatus.PositionBad
            else
                PositionStatus.PositionWrong
        )
        mOrientationLock.visibility = if (orientationMatches) View.GONE else View.VISIBLE
        mLastOrientation = orientation

        // The line rotates against the roll and moves up from the centre by pitch times
        // height/200, using integer division. For a height of 1920 that is 9 px per degree, so
        // pitch 10 places the line at 960 - 90 = 870.
        mSensorLine.rotation = -roll
        mSensorLine.y = (mMainLayout.height / 2).toFloat() + (-pitch) * (mMainLayout.height / 200)
    }

    /**
     * Update the capture button icon and line color [PositionStatus]
     *
     * @param positionStatus Status of the picture's position
     */
    private fun updateCaptureIconAndLine(positionStatus: PositionStatus) {
        // Passes the status to the capture button and tints the line's background with SRC_ATOP:
        // green for good, yellow for bad and red for wrong.
        mButton.mStatus = positionStatus

        val mine2DShapeDrawable = mSensorLine.background
        when (positionStatus) {
            PositionStatus.PositionGood ->
                mine2DShapeDrawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
            PositionStatus.PositionBad ->
                mine2DShapeDrawable.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
            PositionStatus.PositionWrong ->
                mine2DShapeDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
            else -> {}
        }
    }

    /**
     * [SensorEventListener] to listen value changes in magnetic sensor
     */
    private val mMagneticSensorListener = MagneticSensorListener()

    /**
     * [SensorEventListener] to listen value changes in accelerator sensor
     */
    private val mAcceleratorSensorListener = AcceleratorSensorListener()

    /**
     * Class that keeps the listener interface for the accelerator sensor to listen sensor value
     * changes
     */
    private inner class AcceleratorSensorListener : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            // Stores a reference to the event array rather than a copy. An accuracy change
            // recomputes the line from the values already stored.
            mLastAcceleratorValues = event.values
            updateSensorLine()
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            updateSensorLine()
        }
    }

    /**
     * Class that keeps the listener interface for the magnetic sensor to listen sensor value changes
     */
    private inner class MagneticSensorListener : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Same pattern as the accelerometer listener, feeding mLastMagneticValues.
            mLastMagneticValues = event.values
            updateSensorLine()
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            updateSensorLine()
        }
    }

    /**
     * Class that listens to capture picture
     */
    private inner class PhotoHandler : Camera.PictureCallback {
        override fun onPictureTaken(data: ByteArray, camera: Camera) {
            // A pending recapture reuses the chosen id; otherwise lastId is pre-incremented, so 4
            // becomes 5. The reset below limits a recapture to one picture.
            val photoMetadata = PhotoMetadata(if (recaptureId > 0) recaptureId else ++lastId)
            recaptureId = 0

            // Epoch time in whole seconds, stored as an Int.
            photoMetadata.time = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).toInt()
            photoMetadata.pitch = mLastPitch
            photoMetadata.roll = mLastRoll
            photoMetadata.azimuth = mLastAzimuth
            // Saves the orientation chosen at the last sensor update both as degrees and as the
            // raw Exif code.
            photoMetadata.orientation = exifOrientationToDegrees(mLastOrientation).toInt()
            photoMetadata.exifOrientation = mLastOrientation
            photoMetadata.accelerator = mLastAcceleratorValues
            photoMetadata.magnetic = mLastMagneticValues

            // Cleared before saving, so the angles start updating again even if the save returns
            // an empty path.
            mCapturing.set(false)
            val path = galleryManager.saveImage(data, photoMetadata);

            // An empty path skips the thumbnail update but still restarts the preview and clears
            // the indicator and overlay.
            if (path.isEmpty())
            {
                // android.hardware.Camera stops the preview after takePicture, so it has to be
                // restarted for live view.
                camera.startPreview()
                mBusyIndicator.visibility = View.GONE
                mRecaptureImage.visibility = View.INVISIBLE
                return
            }

            // Decodes the captured JPEG at a quarter of its size, then scales and rotates it like
            // the thumbnail in initUI.
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, optionsImage)
            val bithmapScaled = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, false)

            val degrees = exifOrientationToDegrees(galleryManager.getFirstImageOrientation())
            mLastImage.setImageBitmap(bithmapScaled.rotate(degrees))

            if (mLastImage.visibility != View.VISIBLE)
                mLastImage.visibility = View.VISIBLE

            camera.startPreview()
            mBusyIndicator.visibility = View.GONE
            mRecaptureImage.visibility = View.INVISIBLE
        }
    }

    /**
     * Class that listens to the capture button action and plays shutter sound
     */
    private inner class ShutterHandler : Camera.ShutterCallback {
        override fun onShutter() {
            // Plays at the system stream's relative volume. For example, 5 of 7 gives about 0.714.
            // A current volume of 0, or a missing audio manager, gives silence without dividing.
            val maxVolume =  mAudioManager?.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) ?: 0
            val currentVolume = mAudioManager?.getStreamVolume(AudioManager.STREAM_SYSTEM) ?: 0
            val volumeLevel: Float = if (currentVolume == 0) {
                0f
            } else {
                currentVolume * (1f / maxVolume)
            }
            mCameraSoundPlayer?.setVolume(volumeLevel, volumeLevel)
            mCameraSoundPlayer?.start()
        }
    }

    /**
     * Class that takes care of opening device camera and display preview.
     */
    private inner class Preview(var view: SurfaceView, needOpen: Boolean) : SurfaceHolder.Callback {

        private var cameraConfiguration: CameraConfiguration? = null

        /**
         * Stays -1 until findBackFacingCamera finds a back camera. It is also used for the
         * shutter-sound check.
         */
        var cameraId: Int = -1

        /**
         * Allowed difference between the picture and preview aspect ratios when choosing the
         * preview size.
         */
        private val ASPECT_RATIO_TOLERANCE = 0.02

        /**
         * This camera object links to the physical camera on the device.
         */
        var mCamera: Camera? = null
            @Throws(IOException::class)
            set(camera) {
                // If the camera instance hasn't changed just return.
                if (mCamera === camera)
                    return
                field = camera
            }

        init {
            view.holder.addCallback(this) // Add callback when surface created or changed
            if (needOpen)
                cameraOpen()
        }

        /**
         * Called when surface is created
         *
         * @param holder The surface holder
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            cameraOpen()
        }

        /**
         * Called when surface changed
         *
         * @param surfaceHolder The surface holder
         * @param format The surface format
         * @param width The surface width
         * @param height The surface height
         */
        override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (mCamera == null) {
                cameraOpen()
            }
        }

        /**
         * Called when surface destroyed. Stops the camera preview.
         *
         * @param surfaceHolder The surface holder
         */
        override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
            // Only stops the preview and keeps the camera open. cameraStop is the method that
            // releases it.
            mCamera?.stopPreview()
        }

        /**
         * Setting the camera to null lets the next cameraOpen open a fresh instance.
         */
        fun cameraStop() {
            mCamera?.stopPreview()
            mCamera?.release()
            mCamera = null
        }

        /**
         * Flow: the picture size is the highest resolution available, and the preview size is the
         * highest one within 0.02 of that aspect ratio. Parameters, focus, surface size and
         * display orientation are applied before startPreview. Any exception is logged and the
         * method returns.
         */
        fun cameraOpen() {

            try {
                if (null != mCamera)
                    return

                // Open an instance of the primary camera
                mCamera = Camera.open(findBackFacingCamera())
                if (mCamera == null) {
                    return
                }

                // The !! and the selector's !! throw into the catch block below when a value is
                // missing.
                val capabilities = mCamera?.getCapabilities()!!

                val pictureResolutionSelector = highestResolution()
                val resolution: Resolution = pictureResolutionSelector
                    .invoke(capabilities.pictureResolutions)!!

                val aspectRatio = resolution.aspectRatio

                val miscResolutionSelector =
                    aspectRatio(aspectRatio, highestResolution(), ASPECT_RATIO_TOLERANCE)

                val previewResolutionSelector =
                    firstAvailable(miscResolutionSelector)

                val configuration = CameraConfiguration(previewResolutionSelector)
                cameraConfiguration = configuration

                val finalCameraParameters = getCameraParameters(capabilities, configuration)

                // Setup Camera Parameters
                val parameters = mCamera!!.parameters

                parameters.set("orientation", "portrait")

                // JPEG quality on the 0–100 scale used by Camera.Parameters.
                parameters.jpegQuality = 60

                var supportedSizes = parameters.supportedPictureSizes
                Log.d(logTag, "Default picture size: " + parameters.pictureSize.width + "x" + parameters.pictureSize.height)

                for (size in supportedSizes) {
                    Log.d(logTag, "Avail picture size: " + size.width + "x" + size.height)
                }

                parameters.setPictureSize(finalCameraParameters.pictureResolution.width, finalCameraParameters.pictureResolution.height)

                Log.d(logTag, "Selected picture size: " + parameters.pictureSize.width + "x" + parameters.pictureSize.height)

                supportedSizes = parameters.supportedPreviewSizes
                Log.d(logTag, "Default preview size: " + parameters.previewSize.width + "x" + parameters.previewSize.height)

                for (size in supportedSizes) {
                    Log.d(logTag, "Avail preview size: " + size.width + "x" + size.height)
                }

                parameters.setPreviewSize(finalCameraParameters.previewResolution.width, finalCameraParameters.previewResolution.height)

                Log.d(logTag, "Selected preview size: " + parameters.previewSize.width + "x" + parameters.previewSize.height)

                val supportedFocusModes = parameters.supportedFocusModes
                Log.d(logTag, "Default focus mode: " + parameters.focusMode)

                supportedFocusModes.forEach {
                    Log.d(logTag, "Available focus mode: $it")
                }

                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE

                Log.d(logTag, "Selected focus mode: " + parameters.focusMode)

                mCamera!!.parameters = parameters

                view.requestLayout()

                // Resize SurfaceView and the camera preview size to fit the screen properly.
                val windowManager = getWindowManager()
                val display = windowManager.defaultDisplay

                // screenWidth is the width in natural rotation and the height otherwise. The
                // preview's height is matched to it. For example, screen 1080 with preview
                // 1920x1080 gives zoom 1.0 and a view 1920 tall.
                val screenWidth = if (display.rotation == Surface.ROTATION_0) resources.displayMetrics.widthPixels else resources.displayMetrics.heightPixels
                val zoomFactor = 1f * screenWidth / parameters.previewSize.height
                val cameraSurfaceLayoutParams = view.layoutParams
                if (display.rotation == Surface.ROTATION_0) {
                    cameraSurfaceLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    cameraSurfaceLayoutParams.height = (parameters.previewSize.width * zoomFactor).toInt()
                } else {
                    cameraSurfaceLayoutParams.width = (parameters.previewSize.width * zoomFactor).toInt()
                    cameraSurfaceLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                view.layoutParams = cameraSurfaceLayoutParams

                mCamera!!.setPreviewDisplay(view.holder)

                val orientation: Int
                // Maps display rotation to preview rotation: 0 to 90, 90 to 0, 180 to 270 and 270
                // to 180.
                when (display.rotation) {
                    Surface.ROTATION_0 -> orientation = 90
                    Surface.ROTATION_90 -> orientation = 0
                    Surface.ROTATION_180 -> orientation = 270
                    Surface.ROTATION_270 -> orientation = 180
                    else -> orientation = 0
                }
                mCamera!!.setDisplayOrientation(orientation)

                val cameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(cameraId, cameraInfo)
                // The built-in shutter sound is turned off only on API 17+ when the camera reports
                // it can be. Otherwise this is just logged, and ShutterHandler plays its own sound
                // either way.
                val canDisableSound = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && cameraInfo.canDisableShutterSound)
                if (canDisableSound)
                    mCamera!!.enableShutterSound(false)
                else Log.d(logTag, "Can't disable default shutter sound")

                mCamera!!.startPreview()

            } catch (e: Exception) {
                Log.e(logTag, "Failed to open Camera")
                e.printStackTrace()
            }

        }

        /**
         * Finds and returns id for the back facing camera.
         *
         * @return Camera id for back facing camera, or the previous id if there is none
         */
        private fun findBackFacingCamera(): Int {
            // The first back-facing camera wins. If there is none, cameraId keeps its previous
            // value, initially -1.
            val cameraCount = Camera.getNumberOfCameras()

            // Find the total number of cameras available
            for (i in 0 until cameraCount) {
                val camInfo = Camera.CameraInfo()
                Camera.getCameraInfo(i, camInfo)
                // Find the back facing camera
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i
                    break
                }
            }
            return cameraId
        }
    }

    /**
     * Shared by all instances. previewWidth, previewHeight and ratio are overwritten in onCreate,
     * so these defaults apply only until then.
     */
    companion object {
        private const val version = "11.1.9"

        var previewWidth: Int = 200

        var previewHeight: Int = 150

        var ratio: Float = 1.33f

        val optionsImage = BitmapFactory.Options()

        init {
            // A sample size of 4 decodes a quarter of the width and height, which is 1/16 of the
            // pixels. Vector drawables from resources are enabled once, when the companion object
            // is first loaded.
            optionsImage.inSampleSize = 4
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
