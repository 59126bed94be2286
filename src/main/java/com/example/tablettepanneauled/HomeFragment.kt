/*
 * Drives the home screen of the panel tablet: it restores a treatment's countdown state from
 * navigation arguments, skins the screen from a saved appearance choice, and routes each button to
 * another screen while handing that state on. Connection changes from the activity's panel, and
 * each countdown tick or finish, are passed to top-level handlers inside coroutines that run only
 * while the fragment is resumed. The binding exists only between onCreateView and onDestroyView.
 * The countdown stops when the view goes away, and onViewCreated restarts it when the arguments
 * say a treatment is under way.
 */
package com.example.tablettepanneauled

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.classes.TreatmentObject
import com.example.tablettepanneauled.databinding.FragmentHomeBinding
import com.example.tablettepanneauled.utils.getRunningTreatment
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /**
     * Non-null accessor over _binding; reading it before inflate or after onDestroyView clears it
     * throws NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Set in onCreateView by casting the host activity, so any host other than MainActivity throws
     * ClassCastException there.
     */
    internal lateinit var mainActivity: MainActivity
    private val args: HomeFragmentArgs by navArgs()

    private var timer: CountDownTimer? = null
    /**
     * Milliseconds left on the countdown, seeded from the timeLeftEnCours argument and passed,
     * plus 14, to every screen opened from here.
     */
    var timeLeft = 0L
    private var timerRunning = false
    var runningTreatment: TreatmentObject? = null
    /**
     * Holds only the most recently launched job, since each connection callback and each tick
     * overwrites it, so the single cancels in onStop and onDestroy reach that last job alone.
     */
    private var coroutine: Job? = null

    internal var startEnCours = false
    private var countDownTimer: CountDownTimer? = null
    private var treatmentSentToDevice = false

    private var premiereTrame = true

    internal var passageTime = 0
    internal var nameTreat = ""
    private var envoiTrame = false
    internal var tramePageSuiv = 0

    private val PREF_COMPTEUR_SOINS = "compteur_soins"
    private val PREF_QUIZ_ENABLED = "quiz_enabled"
    /**
     * Count of finished treatments at which doitAfficherQuiz turns true.
     */
    private val SOINS_AVANT_QUIZ = 50

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val currentDevice = mainActivity.panel

        // Restores state from the arguments; timeLeft must be set here before startTimer reads it
        // below, and a null treatment lookup later selects the grey button and the blank
        // expert-mode arguments.
        timeLeft = args.timeLeftEnCours
        startEnCours = args.startEnCours
        tramePageSuiv = args.tramePageSuiv
        runningTreatment = getRunningTreatment(requireContext(), args.IDTreatment)

        // LiveData delivers the current value and each later change while the view lives; every
        // delivery launches a job that suspends until the fragment is resumed before calling
        // handleConnection.
        currentDevice.isConnected().observe(viewLifecycleOwner) { connected ->
            coroutine = lifecycleScope.launchWhenResumed {
                handleConnection(connected, this@HomeFragment)
            }
        }

        // Same private preferences file as the quiz helpers; a missing appearance_mode falls back
        // to eva_led.
        val sharedPref = requireContext().getSharedPreferences(
            "com.bfpresearch.tabletteled.preferences",
            Context.MODE_PRIVATE
        )

        val appearanceMode = sharedPref.getString("appearance_mode", "eva_led")
        val setOfBoutons = listOf(binding.btnSoin1, binding.btnSoin2, binding.btnSoin3)

        val margeGaucheDp = 50

        // Converts dp to pixels, e.g. 50 at density 2.0 gives 100 px.
        val marge = margeGaucheDp * resources.displayMetrics.density

        // Any mode other than these two keeps the layout's own backgrounds and offsets;
        // futura_contour also hides the expert-mode panel and shifts the three treatment buttons
        // 25 px left.
        if (appearanceMode == "futura_contour") {
            binding.root.setBackgroundResource(R.drawable.futura_background_home)
            binding.btnSoinOff.setBackgroundResource(R.drawable.bouton_soin_gris_futura)
            binding.btnSoin1.setBackgroundResource(R.drawable.bouton_soin_1_futura)
            binding.btnSoin2.setBackgroundResource(R.drawable.bouton_soin_2_futura)
            binding.btnSoin3.setBackgroundResource(R.drawable.bouton_soin_3_futura)
            binding.relativeExpertMode.visibility = View.GONE
            setOfBoutons.forEach { boutonSoin ->
                boutonSoin.translationX = -25f
            }
        } else if (appearanceMode == "eva_led") {
            binding.root.setBackgroundResource(R.drawable.background_home_fonce)
            binding.btnSoinOff.setBackgroundResource(R.drawable.bouton_soin_gris)
            binding.btnSoin1.setBackgroundResource(R.drawable.bouton_soin_1)
            binding.btnSoin2.setBackgroundResource(R.drawable.bouton_soin_2)
            binding.btnSoin3.setBackgroundResource(R.drawable.bouton_soin_3)
            setOfBoutons.forEach { boutonSoin ->
                boutonSoin.translationX = 0f
            }
        }

        if (startEnCours) {
            startTimer()
        }

        binding.apply {
            relativeExpertMode.setOnClickListener {
                // Without a running treatment the expert screen gets zero ID, phase and time and
                // no start; otherwise it gets the current state, e.g. a timeLeft of 60000 is sent
                // as 60014.
                if (runningTreatment == null) {
                    val action = HomeFragmentDirections.actionHomeFragmentToAccueilModeExpertFragment(
                        0, 0, 0L,
                        false, 0
                    )
                    findNavController().navigate(action)
                } else {
                    val action = HomeFragmentDirections.actionHomeFragmentToAccueilModeExpertFragment(
                        runningTreatment!!.ID,
                        args.phaseEnCours,
                        timeLeft + 14, args.startEnCours, tramePageSuiv
                    )
                    findNavController().navigate(action)
                }
            }

            // Same navigation as the expert panel above, from a second control.
            btnExpert.setOnClickListener {
                if (runningTreatment == null) {
                    val action = HomeFragmentDirections.actionHomeFragmentToAccueilModeExpertFragment(
                        0, 0, 0L,
                        false, 0
                    )
                    findNavController().navigate(action)
                } else {
                    val action = HomeFragmentDirections.actionHomeFragmentToAccueilModeExpertFragment(
                        runningTreatment!!.ID,
                        args.phaseEnCours,
                        timeLeft + 14, args.startEnCours, tramePageSuiv
                    )
                    findNavController().navigate(action)
                }
            }

            // Passes the raw IDTreatment argument rather than runningTreatment, so the ID goes on
            // even when the lookup gave null.
            btnProgram.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToChoixProgrammeFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )
                findNavController().navigate(action)
            }

            relativeSettings.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToParametreFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )

                findNavController().navigate(action)
            }

            btnSettings.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToParametreFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )

                findNavController().navigate(action)
            }

            relativeContact.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToContactFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )

                findNavController().navigate(action)
            }

            btnContact.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToContactFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )

                findNavController().navigate(action)
            }

            // Exactly one treatment button is shown: the grey one with no treatment, the first one
            // otherwise; buttons two and three stay hidden in both cases.
            if (runningTreatment == null) {
                btnSoinOff.visibility = View.VISIBLE
                btnSoin1.visibility = View.GONE
                btnSoin2.visibility = View.GONE
                btnSoin3.visibility = View.GONE
            } else {
                btnSoinOff.visibility = View.GONE
                btnSoin1.visibility = View.VISIBLE
                btnSoin2.visibility = View.GONE
                btnSoin3.visibility = View.GONE
            }

            btnSoin1.setOnClickListener {
                val action = HomeFragmentDirections.actionHomeFragmentToUnSoinFragment(
                    args.IDTreatment, args.phaseEnCours,
                    timeLeft + 14, args.startEnCours, tramePageSuiv
                )

                findNavController().navigate(action)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Builds a CountDownTimer from the current timeLeft; does nothing while one is already
     * counting.
     */
    private fun startTimer() {
        if (!timerRunning) {
            // A tick fires every 100 ms and each one launches its own resume-gated job; with
            // timeLeft at 0 the timer goes straight to onFinish.
            // Set before start() so a second startTimer call cannot stack another timer while this
            // one counts down, and so a timer that finishes at once inside start() clears it.
            timerRunning = true
            countDownTimer = object : CountDownTimer(timeLeft, 100) { // Updates every 100ms
                override fun onTick(millisUntilFinished: Long) {
                    // Each tick launches its own job, so ticks that arrive while the fragment is
                    // not resumed stay suspended and run in order once it resumes.
                    coroutine = lifecycleScope.launchWhenResumed { handleTick(this@HomeFragment, millisUntilFinished) }
                }

                override fun onFinish() {
                    // Cleared so a later startTimer call can build a new timer.
                    timerRunning = false
                    coroutine = lifecycleScope.launchWhenResumed { handleFinish(this@HomeFragment) }
                }
            }.start()
        }
    }

    /**
     * Reads from the same preferences file as onViewCreated.
     */
    private fun isQuizEnabled(): Boolean {
        val sharedPref = requireContext().getSharedPreferences(
            "com.bfpresearch.tabletteled.preferences",
            Context.MODE_PRIVATE
        )
        // Par défaut, le quiz est activé
        return sharedPref.getBoolean(PREF_QUIZ_ENABLED, true)
    }

    private fun incrementerCompteurSoins() {
        val sharedPref = requireContext().getSharedPreferences(
            "com.bfpresearch.tabletteled.preferences",
            Context.MODE_PRIVATE
        )
        // Read-modify-write of the counter, e.g. 49 becomes 50; apply() updates the in-memory map
        // at once and writes to disk later, so a second call right after still reads the new
        // value.
        val compteurActuel = sharedPref.getInt(PREF_COMPTEUR_SOINS, 0)
        val editor = sharedPref.edit()
        editor.putInt(PREF_COMPTEUR_SOINS, compteurActuel + 1)
        editor.apply()

        Log.d("SoinFiniFragment", "Compteur de soins incrémenté à : ${compteurActuel + 1}")
    }

    private fun doitAfficherQuiz(): Boolean {
        val sharedPref = requireContext().getSharedPreferences(
            "com.bfpresearch.tabletteled.preferences",
            Context.MODE_PRIVATE
        )
        // A missing counter reads as 0; 49 gives false, 50 and above true.
        val compteur = sharedPref.getInt(PREF_COMPTEUR_SOINS, 0)
        return compteur >= SOINS_AVANT_QUIZ
    }

    /**
     * Cancels the countdown without changing timeLeft and clears timerRunning so startTimer can
     * run again.
     */
    private fun pauseTimer() {
        countDownTimer?.cancel()
        timerRunning = false

    }

    override fun onStop() {
        // Cancels the last stored job only; other pending tick jobs stay suspended until
        // onDestroyView cancels the scope's children.
        coroutine?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so later binding reads fail fast instead of touching the destroyed
        // view.
        _binding = null
        coroutine?.cancel()
        // Stops the countdown, which onViewCreated starts again on return, and every pending
        // tick and finish job; the scope stays open for the next view.
        pauseTimer()
        lifecycleScope.coroutineContext.cancelChildren()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repeats the view teardown at fragment destruction; clearing a null binding or cancelling
        // a finished job has no further effect.
        _binding = null
        coroutine?.cancel()
    }
}
