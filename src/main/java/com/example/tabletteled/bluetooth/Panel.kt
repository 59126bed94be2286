package com.example.tabletteled.bluetooth

// Bluetooth address of the LED panel that the screens scan for.
const val panelAddr = "00:80:E1:26:4C:01"
