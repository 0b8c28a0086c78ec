package com.alralio.whereitwent;

import androidx.appcompat.app.AppCompatActivity;

/** The travel screen, opened by {@link TravelMode#open}. */
public class TravelActivity extends AppCompatActivity {
}
