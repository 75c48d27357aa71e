package com.cyvatra.games.puzzlebobblefacebook;

import com.cyvatra.games.GameCase;

/** What both games do, run as the facebook game. */
public class FacebookGameTest extends GameCase {
}
