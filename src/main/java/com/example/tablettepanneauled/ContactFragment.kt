/*
 * Shows a contact page whose background and contact texts follow a stored appearance mode, and
 * opens social media pages chosen by that mode. It reads a treatment ID, a remaining time, a
 * started flag and a page value from its navigation arguments. When the started flag is set, it
 * runs a local countdown from that remaining time, so timeLeft keeps falling while the page is
 * shown. Every navigation button hands these values on to the home or settings screen.
 * onDestroyView stops the countdown and pending coroutines, and the next onViewCreated restarts it
 * from the navigation arguments.
 */
package com.example.tablettepanneauled

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.classes.TreatmentObject
import com.example.tablettepanneauled.databinding.FragmentContactBinding
import com.example.tablettepanneauled.utils.getRunningTreatment
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

@Suppress("DEPRECATION")
class ContactFragment : Fragment() {
    /**
     * Holds the binding only between onCreateView and onDestroyView; reading binding outside that
     * window throws a NullPointerException.
     */
    private var _binding: FragmentContactBinding? = null
    private val binding get() = _binding!!

    /**
     * Supplies IDTreatment, phaseEnCours, timeLeftEnCours, startEnCours and tramePageSuiv, which
     * every navigation button forwards.
     */
    private val args: ContactFragmentArgs by navArgs()


    /**
     * Guards startTimer so only one CountDownTimer runs at a time; onFinish and pauseTimer clear
     * it.
     */
    private var timerRunning = false
    private var timer: CountDownTimer? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Remaining time in milliseconds, since it is passed as millisInFuture to CountDownTimer;
     * onTick rewrites it about every 100 ms.
     */
    var timeLeft: Long = 0
    var passageTime = 0
    private var envoiTrame = false


    /**
     * Copied from the arguments and forwarded unchanged to the next screen.
     */
    var tramePageSuiv = 0
    private var premiereTrame = true
    var nameTreat = ""
    var runningTreatment: TreatmentObject? = null
// Ajouter une référence à la MainActivity
    lateinit var mainActivity: MainActivity

    private var treatmentSentToDevice: Boolean = false

    private var startEnCours : Boolean = false

    // Ajout d'une valeur Job pour gérer la coroutine
    private var coroutine: Job? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast throws ClassCastException under any other host activity; onViewCreated relies
        // on it to read panel.
        mainActivity = activity as MainActivity
        _binding = FragmentContactBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val currentDevice = mainActivity.panel

        // Mettre la valeur de runningTreatment
        runningTreatment = getRunningTreatment(requireContext(), args.IDTreatment)

        // Récupère les arguments de navigation
        timeLeft = args.timeLeftEnCours
        startEnCours = args.startEnCours
        tramePageSuiv = args.tramePageSuiv

        // Observe the device connection state
        currentDevice.isConnected().observe(viewLifecycleOwner) { isConnected ->
            coroutine = lifecycleScope.launchWhenResumed {
            }
        }



        // Récupère l'apparence du logiciel
        val sharedPreferences: SharedPreferences =
            requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // A missing key yields "eva_led", so without a stored choice the eva_led branch below
        // runs.
        val appearanceMode = sharedPreferences.getString("appearance_mode", "eva_led")

        // A value matching neither branch keeps the layout's own background and texts.
        if (appearanceMode == "futura_contour") {
            binding.root.setBackgroundResource(R.drawable.futura_background_contact)
            binding.textNameContactLitle.text = ""
            binding.textNameContact.text = "Beispiel Firma AG"
            binding.textPlaceContact.text = "Musterweg 1"
            binding.textCityContact.text = "12345 Musterstadt"
            binding.textContact.text = "+490000000000"
        } else if (appearanceMode == "eva_led") {
            binding.root.setBackgroundResource(R.drawable.background_contact)
            binding.textNameContactLitle.text = getString(R.string.bfp_electronique)
            binding.textNameContact.text = getString(R.string.bfp_electronique)
            binding.textPlaceContact.text = getString(R.string.bfp_electronique_accent)
            binding.textCityContact.text = getString(R.string.adresse)
            binding.textContact.text = getString(R.string.num_tel)
        }

        // Redémarre le timer avec le même temps restant
        if (startEnCours) {
            // Without startEnCours, timeLeft stays at the argument value and is forwarded as is,
            // plus 14.
            startTimer()

        }

        // Permet d'ouvrir instagram
        binding.btnInstagram.setOnClickListener {
            openInstagram(appearanceMode)
        }

        // Permet d'ouvrir facebook
        binding.btnFacebook.setOnClickListener {
            openFacebook(appearanceMode)
        }

        // Bouton pour retourner sur l'acceuil
        binding.btnBackContact.setOnClickListener {
            // The forwarded time is timeLeft + 14, e.g. 60000 ms left gives 60014; startEnCours is
            // passed from the arguments even if the countdown has already finished.
            val action = ContactFragmentDirections.actionContactFragmentToHomeFragment(
                args.IDTreatment,
                args.phaseEnCours,
                timeLeft + 14,
                args.startEnCours,
                tramePageSuiv
            )
            findNavController().navigate(action)
        }

        // Bouton pour aller sur l'acceuil
        binding.btnHomeContact.setOnClickListener {
            val action = ContactFragmentDirections.actionContactFragmentToHomeFragment(
                args.IDTreatment,
                args.phaseEnCours,
                timeLeft + 14,
                args.startEnCours,
                tramePageSuiv
            )
            findNavController().navigate(action)

        }

        // Bouton pour aller dans les paramètres
        binding.btnSettingsContact.setOnClickListener {
            val action = ContactFragmentDirections.actionContactFragmentToParametreFragment(
                args.IDTreatment,
                args.phaseEnCours,
                timeLeft + 14,
                args.startEnCours,
                tramePageSuiv
            )
            findNavController().navigate(action)
        }

        // Bouton pour aller dans les paramètres
        binding.relativeSettingsContact.setOnClickListener {
            val action = ContactFragmentDirections.actionContactFragmentToParametreFragment(
                args.IDTreatment,
                args.phaseEnCours,
                timeLeft + 14,
                args.startEnCours,
                tramePageSuiv
            )
            findNavController().navigate(action)
        }



        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * A null or unknown mode falls back to the same URL as eva_led.
     */
    private fun openInstagram(appearanceMode: String?) {
        val instagramUrl = when {
            appearanceMode == "futura_contour" -> {
                // URL pour Instagram si l'appearance est Futura Contour
                "https://www.instagram.com/brand_one/?hl=de"
            }

            appearanceMode == "eva_led" -> {
                // URL pour Instagram si l'appearance est EVA LED
                "https://www.instagram.com/brand_two/?hl=fr"
            }

            else -> {
                // URL par défaut si aucune apparence spécifique n'est sélectionnée
                "https://www.instagram.com/brand_two/?hl=fr"
            }
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl))
            // Limits the intent to that app's package; if the package is not installed,
            // startActivity throws ActivityNotFoundException, handled below.
            intent.setPackage("com.instagram.android")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Gérer l'erreur si l'application Instagram n'est pas installée
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl))
            // With no package set, the system picks any app that can view the URL, such as a
            // browser.
            startActivity(browserIntent)
        }
    }

    /**
     * Follows the same pattern as openInstagram: the Facebook app first, then any viewer of the
     * URL.
     */
    private fun openFacebook(appearanceMode: String?) {
        val facebookUrl = when {
            appearanceMode == "futura_contour" -> {
                // URL pour facebook si l'appearance est Futura Contour
                "https://www.facebook.com/p/BrandOne-000000000000001/?locale=de_DE"
            }

            appearanceMode == "eva_led" -> {
                // URL pour facebook si l'appearance est EVA LED
                "https://www.facebook.com/profile.php?id=000000000000002"
            }

            else -> {
                // URL par défaut si aucune apparence spécifique n'est sélectionnée
                "https://www.facebook.com/profile.php?id=000000000000002"
            }
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
            intent.setPackage("com.facebook.android")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Gérer l'erreur si l'application Facebook n'est pas installée
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
            startActivity(browserIntent)
        }
    }

    /**
     * Cancels only the Job last stored in coroutine; jobs that onTick launched earlier stay in
     * lifecycleScope until onDestroyView clears its children.
     */
    override fun onStop() {
        // Arrêtez la coroutine si elle est en cours d'exécution
        coroutine?.cancel()
        super.onStop()
    }

    /**
     * The order matters: pauseTimer stops further ticks, so no new coroutine is launched after
     * cancelChildren clears the pending ones.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Arrêtez la coroutine si elle est en cours d'exécution
        coroutine?.cancel()

        // Arrête le timer (onViewCreated le relance au retour) et les coroutines en attente,
        // sans fermer lifecycleScope
        pauseTimer()
        // cancelChildren cancels running jobs but leaves lifecycleScope open, so launches after
        // the view is recreated still work.
        lifecycleScope.coroutineContext.cancelChildren()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
        coroutine?.cancel()
    }

    /**
     * Does nothing if a countdown is already running; otherwise it counts down from the current
     * timeLeft with a 100 ms interval.
     */
    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            countDownTimer = object : CountDownTimer(timeLeft, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    // Each tick launches a coroutine that writes timeLeft only once the fragment
                    // is resumed; while paused, these writes wait and run later in order.
                    coroutine = lifecycleScope.launchWhenResumed {
                        timeLeft = millisUntilFinished
                    }
                }

                // Clearing timerRunning lets startTimer run again; with timeLeft at 0, the buttons
                // forward 14.
                override fun onFinish() {
                    timerRunning = false
                    coroutine = lifecycleScope.launchWhenResumed {
                        timeLeft = 0
                    }
                }
            }.start()
        }
    }

    /**
     * Cancelling stops further onTick and onFinish calls; timeLeft keeps the last value written.
     */
    private fun pauseTimer() {
        countDownTimer?.cancel()
        timerRunning = false
    }

}
