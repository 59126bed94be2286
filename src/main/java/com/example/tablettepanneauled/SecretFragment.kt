/*
 * Shows a service settings screen whose extra menus appear only once a code is typed, and keeps
 * device options in one private SharedPreferences file. On view creation it inflates the binding,
 * looks up the Bluetooth adapter and keeps its LE scanner when Bluetooth is on. A scan callback
 * watches for the panel address, then launches scanResultUpdate in the lifecycle scope and stops
 * scanning. Each menu pairs an init_ method, which copies a stored preference into its control,
 * with a save_ method, which the control's listener calls to write it back. Picking an appearance
 * also retitles the activity, updates MainActivity's branding and swaps which launcher activity
 * component is enabled.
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
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.widget.addTextChangedListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.example.tabletteled.bluetooth.panelAddr
import com.example.tablettepanneauled.databinding.FragmentSecretBinding
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.Job

//*****************************************************************************************   SecretFragment

class SecretFragment : Fragment() {
    /**
     * Navigation arguments received on entry; every exit button hands the same five values back,
     * with timeLeftEnCours raised by 14 each time (for example 100 leaves as 114).
     */
    private val args: SecretFragmentArgs by navArgs()
    private var _binding: FragmentSecretBinding? = null
    /**
     * Assigned in onCreateView by a hard cast of the host activity, so hosting this fragment in
     * any other activity throws ClassCastException there.
     */
    internal lateinit var mainActivity: MainActivity
    /**
     * Non-null view of _binding, which is set in onCreateView; reading it before inflation throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Assigned only when an adapter exists and is enabled; reading it otherwise throws
     * UninitializedPropertyAccessException because it is lateinit.
     */
    private lateinit var bleScanner: BluetoothLeScanner
    /**
     * Holds the job launched from the scan callback for the matching device.
     */
    private var coroutine: Job? = null
    /**
     * Boolean key shared by init_switch_mode_quiz and save_mode_quiz so both read and write the
     * same entry.
     */
    private val PREF_QUIZ_ENABLED = "quiz_enabled"

    // Code secret pour accéder à la fonction quiz
    internal val CODE_QUIZ = "934293"

    /**
     * Compares each single result's device address with panelAddr; results from other devices are
     * ignored.
     */
    private val mScanCallback = object : ScanCallback(){

        override fun onScanResult(callbackType: Int, result: ScanResult?){
            super.onScanResult(callbackType, result)
            if (result != null)
            {
                if (result.device.address == panelAddr)
                {
                    // launchWhenResumed holds scanResultUpdate back until the fragment is resumed,
                    // so the result is only handled while the screen is in the foreground.
                    coroutine = lifecycleScope.launchWhenResumed{
                        scanResultUpdate(result, this@SecretFragment)
                    }
                    // Stopping on the first match keeps later advertisements from the same panel
                    // from launching further jobs.
                    bleScanner.stopScan(this)
                }
            }
        }

        // Batched results are only passed to the superclass, so the panel is detected only through
        // onScanResult.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
        }
    }
//------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }
//------------------------------------------------------------------------------------------------------------------
    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        mainActivity = activity as MainActivity

        _binding = FragmentSecretBinding.inflate(inflater, container, false)

        // getDefaultAdapter returns null on a device without Bluetooth, which leads to the else
        // branch below.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter != null)
        {
            if (mBluetoothAdapter!!.isEnabled)
            {
                bleScanner = mBluetoothAdapter!!.bluetoothLeScanner
            }
            else
            {
                // The same bluetoothDisabled message is shown for a disabled adapter and for a
                // missing one.
                Toast.makeText(requireContext(),getString(R.string.bluetoothDisabled),Toast.LENGTH_SHORT).show()
            }
        }
        else
        {
            // Aucun adaptateur Bluetooth disponible sur la tablette
            Toast.makeText(requireContext(),getString(R.string.bluetoothDisabled),Toast.LENGTH_SHORT).show()
        }

        return binding.root
    }
//------------------------------------------------------------------------------------------------------------------
override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // On récupère les éléments UI
    val passwordfield: EditText = view.findViewById<EditText>(R.id.editTextNumber)
    // These menus are revealed later by the password listener; the switches and radio group below
    // get listeners now even while hidden.
    val menu_mode_soin: RelativeLayout = view.findViewById<RelativeLayout>(R.id.tab_mode_soin)
    val menu_mode_dev: RelativeLayout = view.findViewById<RelativeLayout>(R.id.tab_mode_dev)
    val menu_mode_quiz: RelativeLayout = view.findViewById<RelativeLayout>(R.id.tab_mode_quiz)
    val switchmode : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode)
    val switchmodedev: SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_dev)
    val switchmodequiz: SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_quiz)
    val menu_mode_appearance: RelativeLayout = view.findViewById<RelativeLayout>(R.id.tab_mode_appearance)
    val appearanceModeGroup: RadioGroup = view.findViewById<RadioGroup>(R.id.appearance_mode_group)

    // Vérifier le mode d'apparence et appliquer le background correspondant
    val appearanceMode = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        .getString("appearance_mode", "eva_led")
    // With no stored value the default eva_led applies; any other stored string leaves the
    // layout's own background.
    if (appearanceMode == "futura_contour") {
        // Changer le background en mode Futura Contour
        binding.root.setBackgroundResource(R.drawable.futura_background_options)
    } else if (appearanceMode == "eva_led") {
        // Changer le background en mode Eva LED
        binding.root.setBackgroundResource(R.drawable.background_connexion)
    }

    // Returns to the home screen, passing the received arguments back unchanged except for the
    // time adjustment.
    binding.btnHomeService.setOnClickListener{ view: View ->
        val action = SecretFragmentDirections.actionSecretFragmentToHomeFragment(
            args.IDTreatment,
            args.phaseEnCours,
            args.timeLeftEnCours + 14,
            args.startEnCours,
            args.tramePageSuiv)
        findNavController().navigate(action)
    }


    // Same argument hand-back as the home button, but targets the service screen.
    binding.btnBackService.setOnClickListener { view: View ->
        val action = SecretFragmentDirections.actionSecretFragmentToServiceFragment(
            args.IDTreatment,
            args.phaseEnCours,
            args.timeLeftEnCours + 14,
            args.startEnCours,
            args.tramePageSuiv
        )
        findNavController().navigate(action)
    }

    binding.btnValiderNumeroSerie.setOnClickListener {
        // Looks the field up through requireView at click time rather than through the binding.
        val editNumeroSerie = requireView().findViewById<EditText>(R.id.editNumeroSerie)
        val numeroSerie = editNumeroSerie.text.toString().trim()
        // Sauvegarder le numéro de série uniquement s'il n'est pas vide
        if (numeroSerie.isNotEmpty()) {
            // A blank or whitespace-only entry is trimmed to empty and skipped, so the stored
            // serial number stays as it was; navigation happens either way.
            SharedPreferencesUtil.setNumeroSerie(requireContext(), numeroSerie)
        }

        val action = SecretFragmentDirections.actionSecretFragmentToServiceFragment(
            args.IDTreatment,
            args.phaseEnCours,
            args.timeLeftEnCours + 14,
            args.startEnCours,
            args.tramePageSuiv
        )
        findNavController().navigate(action)
    }



    // Code pour cacher le mode soin

    passwordfield.addTextChangedListener {
        // Afficher les menus cachés une fois le code secret saisi
        if (passwordfield.text.toString() == CODE_QUIZ) {
            // The listener runs on every edit, and only an exact match of the whole text reveals
            // the menus. Once shown they stay visible if the text changes again. The init calls
            // load the stored state into the newly shown controls.
            menu_mode_soin.visibility = View.VISIBLE
            init_switch_mode(view)
            menu_mode_dev.visibility = View.VISIBLE
            init_switch_mode_dev(view)
            menu_mode_quiz.visibility = View.VISIBLE
            init_switch_mode_quiz(view)
            menu_mode_appearance.visibility = View.VISIBLE
            init_appearance_mode(view)
        }
    }
//-------------------------------------------------------------------------------------------------------------------------------------------

    switchmode.setOnClickListener {
        // By the time the click fires the switch has already toggled, so save_mode reads the new
        // state.
        if (args.startEnCours)
            Toast.makeText(requireContext(), getString(R.string.prevent_mode_change), Toast.LENGTH_SHORT).show()
        save_mode(view)
    }

    switchmodedev.setOnClickListener {
        if (args.startEnCours)
            Toast.makeText(requireContext(), getString(R.string.prevent_mode_change), Toast.LENGTH_SHORT).show()
        save_mode_dev(view)
    }

    // Écouteur pour l'interrupteur du quiz
    switchmodequiz.setOnClickListener {
        // Saving also shows a toast with the new quiz state.
        save_mode_quiz(view)
    }

    // Initialiser le groupe de boutons radio pour le mode d'apparence
    appearanceModeGroup.setOnCheckedChangeListener { _, checkedId ->
        save_appearance_mode(view, checkedId)
    }

    // super.onViewCreated is called after all listeners are attached.
    super.onViewCreated(view, savedInstanceState)
}
//-------------------------------------------------------------------------------------------------------------------------------------------

    fun init_switch_mode(view: View){
        val switchmode : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // Only a stored "long" checks the switch; a missing key defaults to "short" and any other
        // value leaves it unchecked.
        switchmode.isChecked = preference.getString("mode","short") == "long"

    }

    fun init_switch_mode_dev(view: View){
        val switchmodedev : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_dev)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // Only "ON" checks the switch; a missing key reads as "OFF".
        switchmodedev.isChecked = preference.getString("modedev","OFF") == "ON"

    }

    /**
     * A missing key reads as true, so the quiz switch starts checked until the user turns it off.
     */
    fun init_switch_mode_quiz(view: View){
        val switchmodequiz : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_quiz)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // Par défaut, le quiz est activé (true)
        switchmodequiz.isChecked = preference.getBoolean(PREF_QUIZ_ENABLED, true)
    }
//----------------------------------------------------------------------------------------------------------------------------------------------------

    fun save_mode(view: View){
        val switchmode : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        var editor = preference.edit()

        // Writes the same two strings that init_switch_mode compares against, so the two stay in
        // step.
        editor.putString("mode", if (switchmode.isChecked) "long" else "short")
        // apply writes in the background without a result; a later getString on the same file
        // already sees the new value.
        editor.apply()

    }

    fun save_mode_dev(view: View){
        val switchmodedev : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_dev)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        var editor = preference.edit()

        editor.putString("modedev", if (switchmodedev.isChecked) "ON" else "OFF")
        editor.apply()

    }

    fun save_mode_quiz(view: View){
        val switchmodequiz : SwitchMaterial = view.findViewById<SwitchMaterial>(R.id.switch_mode_quiz)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        var editor = preference.edit()

        // Sauvegarder l'état du quiz (activé ou désactivé)
        val quizEnabled = switchmodequiz.isChecked
        // Stored as a boolean, unlike the string-valued mode keys.
        editor.putBoolean(PREF_QUIZ_ENABLED, quizEnabled)
        editor.apply()

        // Afficher un message pour indiquer l'état actuel
        val statusText = if (quizEnabled) "activé" else "désactivé"
        // The message reports the state just saved.
        Toast.makeText(requireContext(), "Quiz après 50 soins $statusText", Toast.LENGTH_SHORT).show()
    }

    fun init_appearance_mode(view: View){
        val appearanceModeGroup : RadioGroup = view.findViewById<RadioGroup>(R.id.appearance_mode_group)
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // A value matching neither case leaves every button unchecked; with no stored value the
        // default "default" matches neither. Because the change listener is already attached,
        // checking a button here runs save_appearance_mode, which saves the value again, reapplies
        // branding and shows its toast.
        val currentMode = preference.getString("appearance_mode", "default")

        // Définir l'état initial du groupe de boutons radio basé sur la préférence sauvegardée
        when (currentMode) {
            "eva_led" -> appearanceModeGroup.check(R.id.radio_mode_eva_led)
            "futura_contour" -> appearanceModeGroup.check(R.id.radio_mode_futura_contour)
        }
    }

    fun save_appearance_mode(view: View, checkedId: Int){
        var preference = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        var editor = preference.edit()

        // Any unknown id, including -1 from a cleared group, is stored as "eva_led".
        val mode = when (checkedId) {
            R.id.radio_mode_eva_led -> "eva_led"
            R.id.radio_mode_futura_contour -> "futura_contour"
            else -> "eva_led"
        }

        // The same key is read in onViewCreated to pick the background the next time this screen
        // is built.
        editor.putString("appearance_mode", mode)
        editor.apply()

        // Changer automatiquement le label et l'icône de l'application
        updateAppBrandingForMode(mode)

        // Mettre à jour la barre de titre
        val newTitle = when (mode) {
            "futura_contour" -> "AuraDerm"
            "eva_led" -> getString(R.string.app_name)
            else -> getString(R.string.app_name)
        }

        // futura_contour gets a fixed literal title; eva_led and anything else get the app_name
        // resource.
        requireActivity().setTitle(newTitle)

        // Afficher un message pour indiquer que le mode a été changé
        val modeName = when (mode) {
            "eva_led" -> "Eva LED"
            "futura_contour" -> "AuraDerm"
            else -> "AuraDerm"
        }
        // Confirms the change with a display name for the mode just saved.
        Toast.makeText(requireContext(), "Mode d'apparence changé : $modeName", Toast.LENGTH_SHORT).show()
    }

    /**
     * Vérifie que le format du numéro de série respecte le pattern: 4 chiffres-4 chiffres
     * Exemple valide: "1234-5678"
     */
    fun verifierFormatNumeroSerie(numeroSerie: String): Boolean {
        // Pattern spécifique : exactement 4 chiffres, un tiret, puis 4 chiffres
        val regex = Regex("^\\d{4}-\\d{4}$")
        // matches needs the whole string to fit: "1234-5678" passes, while "12345678", "1234-567"
        // and " 1234-5678" fail.
        return regex.matches(numeroSerie)
    }

    /**
     * Met à jour le branding de l'application selon le mode sélectionné
     */
    private fun updateAppBrandingForMode(appearanceMode: String) {
        // Passer le mode à MainActivity pour qu'elle ajuste son logo/couleurs/etc
        (activity as? MainActivity)?.updateAppBranding(appearanceMode)

        // Changer l'icône de l'application
        switchAppIcon(appearanceMode)
    }

    /**
     * Change l'icône de l'application selon le mode sélectionné
     * Utilise les composants switcheables définis dans le manifeste
     */
    private fun switchAppIcon(appearanceMode: String) {
        // Both launcher components are disabled first, then one is enabled again. The mode comes
        // only from save_appearance_mode, which always yields one of the two handled values, so
        // one component always ends up enabled.
        val pm = requireActivity().packageManager

        // Désactiver tous les composants
        pm.setComponentEnabledSetting(
            android.content.ComponentName(requireContext(), "com.example.tablettepanneauled.MainActivityAuraDerm"),
            android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            android.content.pm.PackageManager.DONT_KILL_APP
        )
        // DONT_KILL_APP keeps the running process alive while the launcher entries change.
        pm.setComponentEnabledSetting(
            android.content.ComponentName(requireContext(), "com.example.tablettepanneauled.MainActivity"),
            android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            android.content.pm.PackageManager.DONT_KILL_APP
        )

        // Activer le bon composant selon le mode
        when (appearanceMode) {
            "futura_contour" -> {
                // futura_contour enables the alias component, so the launcher shows that entry's
                // label and icon.
                pm.setComponentEnabledSetting(
                    android.content.ComponentName(requireContext(), "com.example.tablettepanneauled.MainActivityAuraDerm"),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                )
            }
            "eva_led" -> {
                // eva_led enables the main activity component again.
                pm.setComponentEnabledSetting(
                    android.content.ComponentName(requireContext(), "com.example.tablettepanneauled.MainActivity"),
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP
                )
            }
        }
    }

}
