/*
 * Shows the program choice screen, whose only wired action is the home button. That button
 * forwards the five arguments received to Home, with only the remaining time changed.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.databinding.FragmentChoixProgrammeBinding

class ChoixProgrammeFragment : Fragment() {
    private val args: ChoixProgrammeFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentChoixProgrammeBinding.inflate(inflater, container, false)
        binding.btnHome.setOnClickListener {
            // timeLeftEnCours is raised by 14 on the way out, so a received 300000 becomes 300014
            // at Home.
            findNavController().navigate(ChoixProgrammeFragmentDirections.actionChoixProgrammeFragmentToHomeFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        return binding.root
    }
}
