/*
 * Matches repository whose requests send "hometown" as the matches_type.
 */
package com.sysarex.gonnago.repository;

public class HometownMatchesRepository extends MatchesRepository {

	public static String TYPE = "hometown";
	
	public HometownMatchesRepository(){
		super.TYPE = TYPE;
	}
	
}
