/*
 * Shows one camera's details in a bottom sheet: a title, a web link, a zoomable thumbnail and,
 * where known, the direction the camera faces. Callers create the sheet through newInstance, which
 * stores the Camera in the fragment arguments as a Serializable. onCreateView reads it back and
 * fills in the inflated layout. Glide loads the thumbnail without caching, and its listener hides
 * the progress bar whether the load succeeds or fails.
 */
package com.pellafen.fireguard

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pellafen.fireguard.FireCameraRequest.Camera
import java.util.Locale

class CameraDialogFragment : BottomSheetDialogFragment() {
    companion object {
        private const val LOG_TAG = "CameraDialogFragment"
        private const val CAMERA_TAG = "camera"

        /**
         * Storing the camera in the arguments Bundle, rather than in a field, lets the fragment
         * find it again when Android recreates the fragment.
         */
        fun newInstance(camera: Camera): CameraDialogFragment {
            val args = Bundle()
            args.putSerializable(CAMERA_TAG, camera)
            val fragment = CameraDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This relies on newInstance having put a Camera under CAMERA_TAG.
        val camera = arguments?.getSerializable(CAMERA_TAG) as Camera
        val view = layoutInflater.inflate(R.layout.dialog_camera_detail, null)
        view.findViewById<TextView>(R.id.cameraTitle).text =
            getString(R.string.camera_name, camera.location)
        view.findViewById<TextView>(R.id.cameraUrl).asWebLink(camera.webcamUrl)

        // Turning off both the disk and memory caches makes every opening of the sheet fetch the
        // current image, not one seen earlier.
        Glide.with(view.context)
            .load(camera.thumbnailUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    view.findViewById<ProgressBar>(R.id.imageLoadingProgressBar).visibility =
                        View.GONE
                    // Returning false lets Glide go on with its normal failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    // The image is made visible only once a resource arrives, so a failed load
                    // never shows it through this listener.
                    view.findViewById<PhotoView>(R.id.cameraImage).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.imageLoadingProgressBar).visibility =
                        View.GONE
                    // Returning false leaves Glide to set the drawable into the PhotoView itself.
                    return false
                }
            })
            .into(view.findViewById<PhotoView>(R.id.cameraImage))

        // Lowercasing with Locale.US makes "East" or "EAST" match "east" on any device locale. Any
        // other value matches no branch, so the direction label keeps whatever text and visibility
        // the layout gives it.
        when (camera.viewDirection.lowercase(Locale.US)) {
            "east" -> {
                view.findViewById<TextView>(R.id.viewDirection).text =
                    getString(R.string.camera_view_direction_east)
                view.findViewById<TextView>(R.id.viewDirection).visibility = View.VISIBLE
            }
            "west" -> {
                view.findViewById<TextView>(R.id.viewDirection).text =
                    getString(R.string.camera_view_direction_west)
                view.findViewById<TextView>(R.id.viewDirection).visibility = View.VISIBLE
            }
            "north" -> {
                view.findViewById<TextView>(R.id.viewDirection).text =
                    getString(R.string.camera_view_direction_north)
                view.findViewById<TextView>(R.id.viewDirection).visibility = View.VISIBLE
            }
            "south" -> {
                view.findViewById<TextView>(R.id.viewDirection).text =
                    getString(R.string.camera_view_direction_south)
                view.findViewById<TextView>(R.id.viewDirection).visibility = View.VISIBLE
            }
        }

        return view
    }
}
