/*
 * Service screen that leads either to the secret settings screen or back to Home. Either way it
 * passes on the received treatment state, with 14 added to the remaining time.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.example.tablettepanneauled.databinding.FragmentServiceBinding

class ServiceFragment : Fragment() {
    private val args: ServiceFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentServiceBinding.inflate(inflater, container, false)
        binding.btnSecret.setOnClickListener {
            // The secret screen receives the same state, so returning to Home from there keeps the
            // running treatment.
            findNavController().navigate(ServiceFragmentDirections.actionServiceFragmentToSecretFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        binding.btnHome.setOnClickListener {
            // If 60028 was received, 60042 leaves.
            findNavController().navigate(ServiceFragmentDirections.actionServiceFragmentToHomeFragment(
                args.IDTreatment, args.phaseEnCours, args.timeLeftEnCours + 14, args.startEnCours, args.tramePageSuiv))
        }
        return binding.root
    }
}
