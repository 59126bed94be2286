/*
 * Guides the user through three checks (glasses, cleaning, consent) before a treatment starts, and
 * keeps the LED panel connected while this screen is open. onCreateView inflates the layout, picks
 * the Bluetooth adapter and applies the visual theme saved in preferences. onViewCreated then
 * watches the panel's connection state from MainActivity: while disconnected it shows a scan
 * overlay and starts a BLE scan, and once connected it hides the overlay again. The scan callback
 * connects the panel when it finds the address panelAddr. The three check flags are shared by the
 * six toggle listeners, and all three must be true before the confirm button is shown.
 */
package com.example.tablettepanneauled

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tabletteled.bluetooth.panelAddr
import com.example.tablettepanneauled.databinding.FragmentExigencesExpertBinding
import kotlinx.coroutines.cancelChildren

// Écran de vérification des prérequis avant le soin
class ExigencesExpertFragment : Fragment() {

    /**
     * Backing field for the view binding; it holds a value only between onCreateView and
     * onDestroyView, so reading binding outside that window throws.
     */
    private var _binding: FragmentExigencesExpertBinding? = null
    private val binding get() = _binding!!

    // Gestion du Bluetooth
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private lateinit var bleScanner: BluetoothLeScanner
    private lateinit var mainActivity: MainActivity
    /**
     * Guard so only one scan runs while the overlay is shown; it is reset when the overlay hides
     * or the view is destroyed.
     */
    private var scanStarted = false

    // Récupération des arguments de navigation (type de soin)
    private val args: ExigencesExpertFragmentArgs by navArgs()

    // États de validation
    private var lunette: Boolean = false
    /**
     * These flags belong to the fragment, not the view, so they outlast a view recreation while
     * the freshly inflated layout is drawn again from its XML.
     */
    private var nettoyage: Boolean = false
    private var consentement: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host activity must be MainActivity; the shared panel object and its connection
        // LiveData come from it.
        mainActivity = activity as MainActivity
        _binding = FragmentExigencesExpertBinding.inflate(inflater, container, false)

        // Initialisation de l'adaptateur Bluetooth pour la détection du panneau
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter!!.isEnabled) {
                // bleScanner is assigned here when the adapter is enabled at view creation, and
                // again by connexionLayoutVisible before each scan.
                bleScanner = mBluetoothAdapter!!.bluetoothLeScanner
            } else {
                Toast.makeText(requireContext(), getString(R.string.bluetoothDisabled), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.bluetoothDisabled), Toast.LENGTH_SHORT).show()
        }

        // Gestion dynamique des thèmes visuels
        val sharedPref = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // With no saved value the default is "eva_led"; any other stored value matches neither
        // branch, so the layout keeps the backgrounds from its XML.
        val appearanceMode = sharedPref.getString("appearance_mode", "eva_led")
        if (appearanceMode == "futura_contour") {
            binding.root.setBackgroundResource(R.drawable.futura_background_exigence)
            binding.lunettesValid.setBackgroundResource(R.drawable.lunettes_valide_futura)
            binding.nettoyageValid.setBackgroundResource(R.drawable.nettoyage_valide_futura)
            binding.consentementValid.setBackgroundResource(R.drawable.consentement_valide_futura)
        } else if (appearanceMode == "eva_led") {
            binding.root.setBackgroundResource(R.drawable.background_exigence)
            binding.lunettesValid.setBackgroundResource(R.drawable.lunettes_valid)
            binding.nettoyageValid.setBackgroundResource(R.drawable.nettoyage_valid)
            binding.consentementValid.setBackgroundResource(R.drawable.consentement_valid)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // panel is the single connection object owned by MainActivity, so its state carries over
        // from screen to screen.
        val panel = mainActivity.panel

        // Vérification initiale de la connexion au panneau
        if (panel.isConnected.value == false) {
            connexionLayoutVisible()
        }

        // Écoute de la connexion au panneau LED
        panel.isConnected.observe(viewLifecycleOwner) {
            // The UI change waits until the fragment is resumed, so a change that arrives while
            // paused is applied on return; a null value takes the else branch and shows the
            // overlay.
            lifecycleScope.launchWhenResumed {
                if (it == true) {
                    connexionLayoutGone()
                } else {
                    connexionLayoutVisible()
                }
            }
        }

        // Bouton Accueil : retour à l'écran d'accueil
        binding.btnHomeExigences.setOnClickListener {
            // Going home passes fixed arguments, not the values of this screen.
            val action = ExigencesExpertFragmentDirections.actionExigencesExpertFragmentToHomeFragment(0, 0, 0, false, 0)
            findNavController().navigate(action)
        }

        // Validation des lunettes
        binding.lunettes.setOnClickListener {
            // Each of the six toggle listeners flips one flag, swaps the plain and validated
            // icons, then runs the same check; e.g. glasses and cleaning done but consent missing
            // gives true && true && false, so the non-confirm button stays visible.
            lunette = true
            binding.lunettes.visibility = View.GONE
            binding.lunettesValid.visibility = View.VISIBLE

            // Réévaluation de la validité globale
            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        // Tapping a validated icon undoes it, so a confirm button already shown is hidden again.
        binding.lunettesValid.setOnClickListener {
            lunette = false
            binding.lunettes.visibility = View.VISIBLE
            binding.lunettesValid.visibility = View.GONE

            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        // Validation du nettoyage
        binding.nettoyage.setOnClickListener {
            nettoyage = true
            binding.nettoyage.visibility = View.GONE
            binding.nettoyageValid.visibility = View.VISIBLE

            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        binding.nettoyageValid.setOnClickListener {
            nettoyage = false
            binding.nettoyage.visibility = View.VISIBLE
            binding.nettoyageValid.visibility = View.GONE

            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        // Validation du consentement
        binding.consentement.setOnClickListener {
            consentement = true
            binding.consentement.visibility = View.GONE
            binding.consentementValid.visibility = View.VISIBLE

            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        binding.consentementValid.setOnClickListener {
            consentement = false
            binding.consentement.visibility = View.VISIBLE
            binding.consentementValid.visibility = View.GONE

            if (lunette && nettoyage && consentement) {
                binding.btnValideExigenceConfirm.visibility = View.VISIBLE
                binding.btnValideExigenceNonConfirm.visibility = View.GONE
            } else {
                binding.btnValideExigenceConfirm.visibility = View.GONE
                binding.btnValideExigenceNonConfirm.visibility = View.VISIBLE
            }
        }

        // Lancement du soin : on passe l'index de départ à 0
        binding.btnValideExigenceConfirm.setOnClickListener {
            // Only reachable once all three flags are true; the treatment argument received by
            // this screen is passed in two argument positions, next to the fixed values 0 and 4.
            val action = ExigencesExpertFragmentDirections.actionExigencesExpertFragmentToDerouleSoinExpertFragment(args.treatment, 0, 4, args.treatment)
            findNavController().navigate(action)
        }

        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * The theme is read again here because this is also called from the observer, long after
     * onCreateView; textLunettes is hidden while the overlay covers the screen.
     */
    internal fun connexionLayoutVisible() {
        val sharedPref = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        val appearanceMode = sharedPref.getString("appearance_mode", "eva_led")

        binding.textLunettes.visibility = View.GONE
        if (appearanceMode == "futura_contour") {
            binding.scanOverlayLayout.setBackgroundResource(R.drawable.futura_background_options)
        } else if (appearanceMode == "eva_led") {
            binding.scanOverlayLayout.setBackgroundResource(R.drawable.background_connexion)
        }

        if (mBluetoothAdapter != null) {
            // scanStarted is set even when no scan could start, so repeated calls while the
            // overlay is shown never start a second scan. connexionLayoutGone and onDestroyView
            // clear it, so the next disconnection or view scans again.
            if (mBluetoothAdapter!!.isEnabled && !scanStarted) {
                bleScanner = mBluetoothAdapter!!.bluetoothLeScanner
                bleScanner.startScan(mScanCallback)
            }
        }
        scanStarted = true
        binding.scanOverlayLayout.visibility = View.VISIBLE
    }

    /**
     * Only hides the overlay and clears the guard; the scan itself is stopped by the callback on a
     * match or by onDestroyView.
     */
    internal fun connexionLayoutGone() {
        scanStarted = false
        binding.scanOverlayLayout.visibility = View.GONE
        binding.textLunettes.visibility = View.VISIBLE
    }

    // Arrête le scan dès que le panneau attendu est détecté
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        // A result is kept only if its device address equals panelAddr; the connect call waits
        // until the fragment is resumed, but the scan stops at once, so each match gives one
        // connect attempt.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            var stopScan = false
            if (result != null) {
                if (result.device.address == panelAddr) {
                    lifecycleScope.launchWhenResumed {
                        mainActivity.panel.connect(requireContext(), result.device)
                    }
                    stopScan = true
                }
                if (stopScan) {
                    // this is the same callback object as mScanCallback, the one the scan was
                    // started with, so the stop applies to that scan.
                    bleScanner.stopScan(this)
                }
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The scan stops with the view, and onViewCreated starts it again on return.
        if (::bleScanner.isInitialized && mBluetoothAdapter!!.isEnabled) bleScanner.stopScan(mScanCallback)
        scanStarted = false
        // Blocks still waiting in launchWhenResumed, such as a pending connect, are cancelled
        // along with the view; the scope stays open for the next view.
        this.lifecycleScope.coroutineContext.cancelChildren()
    }

    /**
     * The binding is cleared again here for the case where the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
