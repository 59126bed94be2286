/*
 * Builds the expert home screen: each treatment returned by getExpertTreatments becomes a button
 * added to listTreatments. A click on one of these buttons navigates to the prerequisites screen
 * with that treatment's ID. The home button returns to Home and hands on the five navigation
 * arguments this screen received.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.databinding.FragmentAccueilModeExpertBinding
import com.example.tablettepanneauled.utils.getExpertTreatments

// Expert home: one button per expert treatment, which opens its prerequisites.
class AccueilModeExpertFragment : Fragment() {
    private val args: AccueilModeExpertFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAccueilModeExpertBinding.inflate(inflater, container, false)
        // The list is read from the asset again on every view creation, so the buttons appear in
        // the order of the entries in the file.
        for (treatment in getExpertTreatments(requireContext())) {
            val button = Button(requireContext())
            button.text = treatment.name
            button.setOnClickListener {
                findNavController().navigate(AccueilModeExpertFragmentDirections.actionAccueilModeExpertFragmentToExigencesExpertFragment(treatment.ID))
            }
            binding.listTreatments.addView(button)
        }
        binding.btnHome.setOnClickListener {
            // The remaining time grows by 14 on this hop: if 60000 arrives here, 60014 is handed
            // on.
            findNavController().navigate(AccueilModeExpertFragmentDirections.actionAccueilModeExpertFragmentToHomeFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        return binding.root
    }
}
