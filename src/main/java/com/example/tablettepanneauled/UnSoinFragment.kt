/*
 * Single-treatment screen whose only wired action is the home button. That button returns to Home
 * with the received state and the remaining time plus 14.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.databinding.FragmentUnSoinBinding

class UnSoinFragment : Fragment() {
    private val args: UnSoinFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentUnSoinBinding.inflate(inflater, container, false)
        binding.btnHome.setOnClickListener {
            // The arguments are read lazily through navArgs, on the first click rather than when
            // the view is created.
            findNavController().navigate(UnSoinFragmentDirections.actionUnSoinFragmentToHomeFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        return binding.root
    }
}
