/*
 * Settings screen with two exits, one to Service and one to Home. Both hand on the five navigation
 * arguments it received, with 14 added to the remaining time.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.databinding.FragmentParametreBinding

class ParametreFragment : Fragment() {
    private val args: ParametreFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentParametreBinding.inflate(inflater, container, false)
        binding.btnService.setOnClickListener {
            // Service receives the state so that its own buttons can pass it further, and each of
            // those hops adds 14 again.
            findNavController().navigate(ParametreFragmentDirections.actionParametreFragmentToServiceFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        binding.btnHome.setOnClickListener {
            // If 60014 was received, Home gets 60028; the other four values pass through
            // unchanged.
            findNavController().navigate(ParametreFragmentDirections.actionParametreFragmentToHomeFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        return binding.root
    }
}
