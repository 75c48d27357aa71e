package com.cyvatra.games.puzzlebobblefacebook;

import com.cyvatra.games.GameCase;

/** The shared game jobs, run as the facebook game. */
public class FacebookGameTest extends GameCase {
}
