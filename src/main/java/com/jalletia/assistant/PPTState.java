/*
 * States of the slide show as tracked by PPTSimulator.
 */
package com.jalletia.assistant;

enum PPTState{
		Playing,
		Stopped,
		Unknow 
	}
