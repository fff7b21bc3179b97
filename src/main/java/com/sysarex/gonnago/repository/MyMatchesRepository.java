package com.sysarex.gonnago.repository;

public class MyMatchesRepository extends MatchesRepository {
	
	public static String TYPE = "my";
	
	public MyMatchesRepository(){
		// super targets the inherited field, which getServerTrips sends as matches_type.
		super.TYPE = TYPE;
	}
	
}
