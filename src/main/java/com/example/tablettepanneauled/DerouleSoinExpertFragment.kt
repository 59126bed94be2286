/*
 * Runs one expert treatment session on screen. It loads the treatment named by the navigation
 * argument, derives its total time and energy, and shows the remaining time and joules. Start and
 * Stop send commands to the device and start or pause a CountDownTimer that runs from timeLeft.
 * While the panel is disconnected, an overlay is shown and a BLE scan looks for panelAddr, passing
 * a match to handleFoundPanel. onCreateView must set mainActivity, treatmentSelected, the scan
 * callback and the adapter before onViewCreated and connexionLayoutVisible use them.
 */
package com.example.tablettepanneauled

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController

import com.example.tabletteled.bluetooth.panelAddr
import com.example.tablettepanneauled.classes.TreatmentObject
import com.example.tablettepanneauled.databinding.FragmentDerouleSoinExpertBinding
import com.example.tablettepanneauled.utils.getExpertTreatment
import com.example.tablettepanneauled.utils.getTotalTime
import com.example.tablettepanneauled.utils.sendStartToDevice
import com.example.tablettepanneauled.utils.sendStopToDevice
import com.example.tablettepanneauled.utils.getTotalJoule
import com.example.tablettepanneauled.utils.getDiffJoule

import kotlinx.coroutines.cancelChildren

class DerouleSoinExpertFragment : Fragment() {
    /**
     * Valid only from the inflate in onCreateView until onDestroyView sets _binding to null;
     * reading it outside that span throws a NullPointerException.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentDerouleSoinExpertBinding? = null
    /**
     * Milliseconds left, first set to the total treatment time times 1000; it is the length of
     * each new countdown and the time sent to the device on Start.
     */
    var timeLeft : Long = 0
    private val args: DerouleSoinExpertFragmentArgs by navArgs()
    lateinit var treatmentSelected : TreatmentObject
    /**
     * Starts as the treatment's total joules, then setRemainingTime replaces it with the energy
     * still to deliver.
     */
    private var joule = 0F
    private var treatmentTime = 0
    private var timer: CountDownTimer? = null
    private var timerRunning = false

    private lateinit var mainActivity: MainActivity
    private var tramePageSuiv = 0
    private var treatmentSentToDevice = false
    private var mScanCallback: ScanCallback? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Keeps connexionLayoutVisible from calling startScan a second time while a scan is already
     * running.
     */
    private var scanStarted = false
    private lateinit var bleScanner: BluetoothLeScanner
    private var countDownTimer: CountDownTimer? = null
    var passageTime = 0
    /**
     * Set by the first Start and not cleared by Stop, so once a session has begun, quitting passes
     * the session state to the home screen.
     */
    private var startSoin = false
    @SuppressLint("MissingPermission")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity

        // The !! throws if getExpertTreatment finds nothing for the id.
        treatmentSelected = getExpertTreatment(requireContext(), args.iDTreatment)!!
        _binding = FragmentDerouleSoinExpertBinding.inflate(inflater, container, false)
        // The found result is handled only once the fragment is resumed, but the scan is stopped
        // at once inside the callback.
        mScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                if (result != null) {
                    var isFoundDevice = false
                    when {
                        (result.device.address == panelAddr) -> {
                            // The panel has been found
                            lifecycleScope.launchWhenResumed {
                                handleFoundPanel(result, this@DerouleSoinExpertFragment)
                            }
                            isFoundDevice = true
                        }
                    }
                    if (isFoundDevice) {
                        // Stop the scan once the panel is found
                        bleScanner.stopScan(this)
                    }
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                super.onBatchScanResults(results)
            }
        }
        // With no adapter or with Bluetooth off, only a toast is shown and bleScanner stays
        // uninitialized; onDestroyView checks isInitialized before using it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter!!.isEnabled) {
                bleScanner = mBluetoothAdapter!!.bluetoothLeScanner
            } else {
                Toast.makeText(requireContext(), getString(R.string.bluetoothDisabled), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.bluetoothDisabled), Toast.LENGTH_SHORT).show()
        }

        // Total time is in seconds, so 90 s gives timeLeft 90000 ms; the Int product is formed
        // before toLong, so it can overflow for very long treatments.
        treatmentTime = getTotalTime(treatmentSelected.phases!!)
        joule = getTotalJoule(treatmentSelected.phases!!)!!.toFloat()
        timeLeft = (treatmentTime * 1000).toLong()

        // Needs both binding and mainActivity, which is why it runs only after both are set.
        setRemainingTime()

        return binding.root
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val panel = mainActivity.getPanel()
        binding.nameTreatmentInTreatment.text = treatmentSelected.name
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        val appearance = sharedPreferences.getString("appearance_mode", "eva_led")
        // Any appearance value other than these two leaves the layout's own background.
        when {
            appearance == "futura_contour" -> {
                binding.root.background = null
                binding.root.setBackgroundResource(R.drawable.background_soin_expert_trait_futura)
            }
            appearance == "eva_led" -> {
                binding.root.background = null
                binding.root.setBackgroundResource(R.drawable.background_soin_expert_trait)
            }
        }

        // Shows the overlay and starts the scan at once when the panel is known to be
        // disconnected; a null value skips this and waits for the observer.
        if (panel.isConnected().value==false)
        {
            connexionLayoutVisible()
        }
        panel.isConnected()
            .observe(this.viewLifecycleOwner, Observer<Boolean> { isConnected ->
                lifecycleScope.launchWhenResumed {
                    onConnectedChanged(isConnected, this@DerouleSoinExpertFragment)

                }
            })
        binding.btnStart1Soin.setOnClickListener {

            // Sends the current timeLeft, so after a pause the device gets the time still
            // remaining rather than the full length.
            sendStartToDevice(mainActivity,treatmentSelected,timeLeft)
            startTimer()
            startSoin = true
            binding.btnStart1Soin.visibility = View.GONE
            binding.btnStop1Soin.visibility = View.VISIBLE

        }

        binding.btnStop1Soin.setOnClickListener {
            sendStopToDevice(mainActivity)

            // Only cancels the timer; the next Start builds a fresh CountDownTimer from whatever
            // timeLeft holds then.
            pauseTimer()
            binding.btnStart1Soin.visibility = View.VISIBLE
            binding.btnStop1Soin.visibility = View.GONE
        }

        binding.btnHomeSoinExpert.setOnClickListener {
            // Shows the quit confirmation overlay; the two buttons below act on it.
            binding.relativQuitTraitement.visibility = View.VISIBLE
            val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
            val appearance = sharedPreferences.getString("appearance_mode", "eva_led")
            when {
                appearance == "futura_contour" -> {
                    binding.relativQuitTraitement.setBackgroundResource(R.drawable.futura_fond_recapitulatif_reglage)

                }
                appearance == "eva_led" -> {
                    binding.root.background = null
                    binding.relativQuitTraitement.setBackgroundResource(R.drawable.fond_recapitulatif_reglage)
                }
            }

        }
        binding.btnExpertNonQuit.setOnClickListener {
            binding.relativQuitTraitement.visibility = View.GONE
            // Uses the appearance read when the view was created, not a fresh read.
            if (appearance == "eva_led")
                binding.root.setBackgroundResource(R.drawable.background_soin_expert_trait)
        }
        binding.btnExpertOuiQuit.setOnClickListener {

            // The end-care frame goes to the panel before navigating, whether or not a session was
            // started.
            sendEndCare()


            when {
                (!startSoin) -> {
                    val action = DerouleSoinExpertFragmentDirections.actionDerouleSoinExpertFragmentToHomeFragment(0, 0,0, false,0)
                    findNavController().navigate(action)
                }
                (startSoin) -> {
                    // Passes the treatment id, phase, timeLeft plus 14, the running flag and
                    // tramePageSuiv to the home screen.
                    val action = DerouleSoinExpertFragmentDirections.actionDerouleSoinExpertFragmentToHomeFragment(args.iDTreatment, args.phase,timeLeft+14, timerRunning,tramePageSuiv)
                    findNavController().navigate(action)
                }
            }

        }

        super.onViewCreated(view, savedInstanceState)
    }



    @SuppressLint("MissingPermission")
    fun connexionLayoutVisible()
    {
        // If Bluetooth is supported, we launch the scan to get the panel as soon as available (if available)

        if (mBluetoothAdapter != null) {
            // Both conditions are needed: Bluetooth must be on, and no scan may already be
            // running.
            if (mBluetoothAdapter!!.isEnabled && !scanStarted) {

                bleScanner = mBluetoothAdapter!!.bluetoothLeScanner
                bleScanner.startScan(mScanCallback!!)
            }
        }
        // This is set even when no scan was started, so later calls skip startScan until
        // connexionLayoutGone or onDestroyView clears it.
        scanStarted = true

        binding.scanOverlayLayout.visibility = View.VISIBLE
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        val appearance = sharedPreferences.getString("appearance_mode", "eva_led")
        when {
            appearance == "futura_contour" -> {
                binding.scanOverlayLayout.setBackgroundResource(R.drawable.futura_background_options)
            }
            appearance == "eva_led" -> {
                binding.scanOverlayLayout.setBackgroundResource(R.drawable.background_connexion)
            }
        }
    }
    /**
     * Hides the overlay and clears scanStarted so a later disconnect can start a new scan; it does
     * not stop any scan itself.
     */
    fun connexionLayoutGone()
    {

        scanStarted = false
        binding.scanOverlayLayout.visibility = View.GONE
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        val appearance = sharedPreferences.getString("appearance_mode", "eva_led")
        when {
            appearance == "futura_contour" -> {
                binding.root.setBackgroundResource(R.drawable.background_soin_expert_trait_futura)
            }
            appearance == "eva_led" -> {
                binding.root.setBackgroundResource(R.drawable.background_soin_expert_trait)
            }
        }
    }

    private fun startTimer() {
        // The guard prevents a second timer from running alongside the first; ticks come every 100
        // ms, counting down from timeLeft.
        if (!timerRunning) {
            timerRunning = true
            countDownTimer = object : CountDownTimer(timeLeft, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    lifecycleScope.launchWhenResumed {
                        updateTimerDisplay(this@DerouleSoinExpertFragment,millisUntilFinished)
                    }
                }

                override fun onFinish() {
                    // Cleared before the deferred handler runs, so a Start pressed later creates a
                    // new timer.
                    timerRunning = false
                    lifecycleScope.launchWhenResumed {
                        handleTimerFinished(this@DerouleSoinExpertFragment)
                    }
                }
            }.start()
        }
    }
    private fun pauseTimer() {
        countDownTimer?.cancel()
        timerRunning = false
    }

    fun setRemainingTime() {
        // Example: 754000 ms is 754 s, under an hour, so 12 min 34 s is shown. 4530000 ms is 4530
        // s, hour 1, so 75-60=15 min and 30 s. From four hours up, no branch matches and the text
        // is left unchanged.
        if (timeLeft/1000/3600 < 1)
            binding.tvTime.text = getString(R.string.remainingTime, timeLeft/1000/60,timeLeft/1000%60)
        else if (timeLeft/1000/3600 == 1L)
            binding.tvTime.text = getString(R.string.remainingTimeHour, timeLeft/1000/3600,(timeLeft/1000)/60 - 60,timeLeft/1000%60)
        else if (timeLeft/1000/3600 == 2L)
            binding.tvTime.text = getString(R.string.remainingTimeHour, timeLeft/1000/3600,(timeLeft/1000)/60 - 120,timeLeft/1000%60)
        else if (timeLeft/1000/3600 == 3L)
            binding.tvTime.text = getString(R.string.remainingTimeHour, timeLeft/1000/3600,(timeLeft/1000)/60 - 180,timeLeft/1000%60)


        val todayTreatmentJoule = getTotalJoule(treatmentSelected.phases!!)
        // Elapsed seconds: a 600 s treatment with timeLeft 450000 ms gives 600-450=150 s.
        val passageTimeTotal = getTotalTime(treatmentSelected.phases!!) - timeLeft/1000
        val joulePassedIncludeDiffusion = getDiffJoule(passageTimeTotal,treatmentSelected.phases!!,todayTreatmentJoule!!,(mainActivity.getPowerVariation()!!) / 100)

        // Remaining energy is the total minus what has passed, shown with two decimals in the
        // default locale.
        binding.puissJ.text = String.format("%.2f", todayTreatmentJoule - joulePassedIncludeDiffusion!!)
        joule = (todayTreatmentJoule - joulePassedIncludeDiffusion).toFloat()

    }
    private fun sendEndCare() {
        // Called only from the quit confirmation, before navigating home.
        mainActivity.getPanel().sendPanel1(0, 3, 0, 0, 0, 0, 0, 0, 0, 0)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        _binding = null
        // Stops the scan and the countdown, and drops the blocks still waiting in
        // launchWhenResumed from the scan, connection and timer callbacks; the scope stays open
        // for the next view, whose onViewCreated scans again if needed.
        if (::bleScanner.isInitialized && mBluetoothAdapter!!.isEnabled) bleScanner.stopScan(mScanCallback!!)
        scanStarted = false
        pauseTimer()
        lifecycleScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }
    override fun onDestroy() {
        super.onDestroy()
        // _binding is already null from onDestroyView; this clears it again when the fragment
        // itself is destroyed.
        _binding = null
    }
}
