package com.example.tablettepanneauled

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.example.tablettepanneauled.databinding.FragmentLogoBinding
import com.example.tablettepanneauled.utils.getSavedLanguage

/**
 * Splash screen that plays an intro video chosen by the saved appearance mode, then goes to the
 * home screen when the video ends.
 */
class LogoFragment : Fragment() {
    // Binding instance
    private var _binding: FragmentLogoBinding? = null

    // Instance of the MainActivity
    private lateinit var mainActivity: MainActivity

    // Binding property to access the binding instance
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Get MainActivity instance
        mainActivity = activity as MainActivity

        // Inflate the layout using view binding
        _binding = FragmentLogoBinding.inflate(inflater, container, false)

        // Set up video playback
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // Any value other than "futura_contour", including a missing key, selects the same video
        // as "eva_led".
        val appearanceMode = sharedPreferences.getString("appearance_mode", "eva_led") // Default to eva

        // Select the appropriate video URI based on appearance mode
        val videoPath = if (appearanceMode == "futura_contour") {
            "android.resource://${mainActivity.packageName}/${R.raw.intro_futura_contour}"
        } else if (appearanceMode == "eva_led") {
            "android.resource://${mainActivity.packageName}/${R.raw.intro_eva_led}"
        } else {
            "android.resource://${mainActivity.packageName}/${R.raw.intro_eva_led}" // Default to eva for any other mode
        }

        binding.introVideo.setVideoPath(videoPath)
        binding.introVideo.start()
        // Return the binding root view
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set the language based on the saved preference
        val savedLanguage = getSavedLanguage(requireContext())
        // Runs each time the view is created, so the saved language is applied again whenever this
        // screen is rebuilt.
        mainActivity.changeLanguage(savedLanguage)

        // Set listener for when the video finishes playing
        binding.introVideo.setOnCompletionListener {
            // Navigate to HomeFragment when the video completes
            val action = LogoFragmentDirections.actionLogoFragmentToHomeFragment(0, 0, 0L, false, 0)
            findNavController().navigate(action)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * init() runs on every resume, not only the first, so it repeats whenever this screen comes
     * back to the foreground.
     */
    override fun onResume() {
        // Initialize MainActivity when the fragment is resumed
        initialize()
        super.onResume()
    }

    private fun initialize() {
        // Call the init() function in MainActivity
        mainActivity.init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding getter throws once this is null, so no view access may follow this point.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
