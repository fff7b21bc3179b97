package com.sysarex.gonnago.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.ItineraryTraveller;
import com.sysarex.gonnago.data.LocationItem;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.data.TripOwner;
import com.sysarex.gonnago.data.TripStatus;
import com.sysarex.gonnago.data.TripTraveller;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared OrmLite helper for the local cache. getHelper hands out one instance, and usageCounter
 * tracks how many holders still need it, so each getHelper call must be matched by one close call.
 */
public class GGDatabaseHelper extends OrmLiteSqliteOpenHelper {
	
    private static final String DATABASE_NAME = "gg_database";
    
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 9;
    
    /**
     * Counts getHelper calls that have not yet been matched by close. The database is really
     * closed only when this drops to zero.
     */
    private final static AtomicInteger usageCounter = new AtomicInteger(0);
    
    private static GGDatabaseHelper helper = null;

    private Dao<Trip, Integer> tripDao = null;
    private Dao<Itinerary, Integer> itineraryDao = null;
    private Dao<Traveler, Integer> travelerDao = null;
    private Dao<TripOwner, Integer> tripOwnerDao = null;
    private Dao<LocationItem, Integer> locationDao = null;
    private Dao<TripTraveller, Integer> tripTravelerDao = null;
    private Dao<ItineraryTraveller, Integer> itineraryTravelerDao = null;
    private Dao<FBFriend, Integer> fbFriendDao = null;
    
    public GGDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opens the database straight away, so onCreate or onUpgrade runs while the helper is
        // being built rather than on first DAO use.
        getWritableDatabase();
    }

    /**
     * Synchronized so that two threads cannot each build a helper. The counter goes up on every
     * call, including when the existing instance is returned.
     */
    public synchronized static GGDatabaseHelper getHelper(Context context)
    {
        if (helper == null)
        {
            helper = new GGDatabaseHelper(context);            
        }
        usageCounter.incrementAndGet();
        return helper;
    }
    
    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Trip.class);
            getTripsDataDao();
            TableUtils.createTable(connectionSource, Itinerary.class);
            TableUtils.createTable(connectionSource, Traveler.class);
            TableUtils.createTable(connectionSource, TripOwner.class);
            TableUtils.createTable(connectionSource, LocationItem.class);
            TableUtils.createTable(connectionSource, TripTraveller.class);
            TableUtils.createTable(connectionSource, ItineraryTraveller.class);
            TableUtils.createTable(connectionSource, FBFriend.class);
            
        } catch (SQLException e) {
            Log.e(GGDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(GGDatabaseHelper.class.getName(), "onUpgrade");
            // Every upgrade drops all tables whatever oldVersion is, so all cached rows are lost
            // and rebuilt empty by onCreate. The true flag ignores errors, so a table that is
            // already missing does not abort the upgrade.
            TableUtils.dropTable(connectionSource, Trip.class, true);
            TableUtils.dropTable(connectionSource, Itinerary.class, true);
            TableUtils.dropTable(connectionSource, Traveler.class, true);
            TableUtils.dropTable(connectionSource, TripOwner.class, true);
            TableUtils.dropTable(connectionSource, LocationItem.class, true);
            TableUtils.dropTable(connectionSource, TripTraveller.class, true);
            TableUtils.dropTable(connectionSource, ItineraryTraveller.class, true);
            TableUtils.dropTable(connectionSource, FBFriend.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(GGDatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }
 
    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {

        // Only the last holder's close releases the connection. It also nulls helper, so the next
        // getHelper builds a fresh instance. It holds getHelper's lock, so no getHelper call
        // hands out the instance while it is being closed.
        synchronized (GGDatabaseHelper.class) {
            if(usageCounter.decrementAndGet()==0){
                super.close();
                tripDao = null;
                itineraryDao = null;
                travelerDao = null;
                tripOwnerDao = null;
                locationDao = null;
                tripTravelerDao = null;
                itineraryTravelerDao = null;
                helper = null;
            }
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our Trips class. It will create it or just give the cached
     * value.
     */
    public Dao<Trip, Integer> getTripsDataDao() throws SQLException {
        if (tripDao == null) {
        	tripDao = getDao(Trip.class);
        }
        // The DAO's object cache is emptied on every fetch, so reads through the returned DAO go
        // to the database instead of reusing earlier objects.
        tripDao.clearObjectCache();
        return tripDao;
    }
   
    /**
     * Returns the Database Access Object (DAO) for our Itinerary class. It will create it or just give the cached
     * value.
     */
    public Dao<Itinerary, Integer> getItineraryDataDao() throws SQLException {
    	if (itineraryDao == null) {
    		itineraryDao = getDao(Itinerary.class);
        }
    	itineraryDao.clearObjectCache();
        return itineraryDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our Traveler class. It will create it or just give the cached
     * value.
     */
    public Dao<Traveler, Integer> getTravelerDataDao() throws SQLException {
    	if (travelerDao == null) {
    		travelerDao = getDao(Traveler.class);
        }
    	travelerDao.clearObjectCache();
        return travelerDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our TripOwner class. It will create it or just give the cached
     * value.
     */
    public Dao<TripOwner, Integer> getTripOwnerDataDao() throws SQLException {
    	if (tripOwnerDao == null) {
    		tripOwnerDao = getDao(TripOwner.class);
        }
    	tripOwnerDao.clearObjectCache();
        return tripOwnerDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our LocationItem class. It will create it or just give the cached
     * value.
     */
    public Dao<LocationItem, Integer> getLocationDataDao() throws SQLException {
    	if (locationDao == null) {
    		locationDao = getDao(LocationItem.class);
        }
    	locationDao.clearObjectCache();
        return locationDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our TripTraveller class. It will create it or just give the cached
     * value.
     */
    public Dao<TripTraveller, Integer> getTripTravelerDataDao() throws SQLException {
    	if (tripTravelerDao == null) {
    		tripTravelerDao = getDao(TripTraveller.class);
        }
    	tripTravelerDao.clearObjectCache();
        return tripTravelerDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our ItineraryTraveller class. It will create it or just give the cached
     * value.
     */
    public Dao<ItineraryTraveller, Integer> getItineraryTravelerDataDao() throws SQLException {
    	if (itineraryTravelerDao == null) {
    		itineraryTravelerDao = getDao(ItineraryTraveller.class);
        }
    	itineraryTravelerDao.clearObjectCache();
        return itineraryTravelerDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for our FBFriend class. It will create it or just give the cached
     * value.
     */
    public Dao<FBFriend, Integer> getFBFriendDataDao() throws SQLException {
    	if (fbFriendDao == null) {
    		fbFriendDao = getDao(FBFriend.class);
        }
    	fbFriendDao.clearObjectCache();
        return fbFriendDao;
    }
    
    /**
     * Reads trips from database. Returns list of trips.
     */
    public ArrayList<Trip> getTrips(){
    	ArrayList<Trip> list = new ArrayList<Trip>();
    	try {
    		// If the query throws, the list stays empty and an empty result is returned instead of
    		// an error.
    		ArrayList<Trip> tmp = (ArrayList<Trip>) this.getTripsDataDao().queryForAll(); 
			list.addAll(tmp);			
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	// now fetch trip item's data
    	for(Trip tripItem: list){
    		// Fills itineraries, companions, owner and hometown. Its false result is ignored, so a
    		// trip whose detail read failed is still returned, partly filled.
    		getTripData(tripItem);
    	}
    	
    	return list;
    }
    
    /**
     * Put new trips list. Returns true, if update was done properly. Otherwise - false.
     */
    public boolean putTrips(ArrayList<Trip> list){
    	// One failing trip sets this to false but does not stop the remaining trips from being
    	// saved.
    	boolean allCorrect = true;
    	for(Trip tripItem: list){
    		try {
    			
    			// first check whether deleted
    			if (tripItem.getStatus() == TripStatus.deleted){
    				// A deleted trip only loses its rows and is never written back.
    				this.removeTrip(tripItem.getId());
    				continue;
    			}
    			
    			// else update the item
    			if (tripItem.getStatus() == TripStatus.updated){
    				// An updated trip is removed first, so join rows for companions or itineraries
    				// it no longer has do not survive the rewrite. Any other status goes straight
    				// to createOrUpdate.
    				this.removeTrip(tripItem.getId());
    			}
    			
				this.getTripsDataDao().createOrUpdate(tripItem);
				
				// save owner's hometown
				tripItem.getOwnersHometown().setOwnerId(tripItem.getOwner().getId());
				// The hometown is tagged with the owner's id, and getTripData reads it back with
				// queryForId(owner id). createIfNotExists leaves an existing row unchanged.
				this.getLocationDataDao().createIfNotExists(tripItem.getOwnersHometown());
				
				// save owner
				TripOwner to = new TripOwner();
				to.tripId = tripItem.getId();
				to.traveler = tripItem.getOwner();
				// The owner must exist as a Traveler before the TripOwner join row that refers to
				// it. An existing traveler row is not updated with new data.
				this.getTravelerDataDao().createIfNotExists(tripItem.getOwner());
				this.getTripOwnerDataDao().createIfNotExists(to);
				
				// save itineraries and itinerary's companions
				for(Itinerary itinerary: tripItem.getItineraries()){
					this.getItineraryDataDao().createOrUpdate(itinerary);
					for(Traveler traveler: itinerary.getCompanions()){
						this.getTravelerDataDao().createIfNotExists(traveler);
						// save record in itinerary-traveler join table
						ItineraryTraveller tt = new ItineraryTraveller();
						tt.itineraryId = itinerary.getId();
						tt.traveler = traveler;
						// This join row is inserted only if its id is not already present.
						// Identical itinerary/traveler pairs with different ids are not merged.
						this.getItineraryTravelerDataDao().createIfNotExists(tt);
					}
				}	
				
				// save companions
				for(Traveler traveler: tripItem.getCompanions()){
					this.getTravelerDataDao().createIfNotExists(traveler);
					// save record in trip-traveler join table
					TripTraveller tt = new TripTraveller();
					tt.tripId = tripItem.getId();
					tt.traveler = traveler;
					this.getTripTravelerDataDao().createIfNotExists(tt);
				}	
			} catch (SQLException e) {
				e.printStackTrace();
				allCorrect = false;
			}  	
    	}
    	return allCorrect;
    }
    
    /**
     * Reads trip item's detail data.
     */
    private boolean getTripData(Trip trip){
    	try {
    		boolean allCorrect = true;
    		
    		// fetch itineraries
    		ArrayList<Itinerary> itineraries = new ArrayList<Itinerary>();
    		// The column names "trip_id", "itineraryId" and "tripId" used in these queries must
    		// match the column names in the entity mappings, or the queries fail at runtime.
    		ArrayList<Itinerary> tmp = (ArrayList<Itinerary>) this.getItineraryDataDao().query(
	        	        this.getItineraryDataDao().queryBuilder().orderBy("from", true).where().eq("trip_id", trip.getId()).prepare()); 
			itineraries.addAll(tmp);		
    		// fetch itinerary's companions
			for(Itinerary itinerary: itineraries){
				ArrayList<Traveler> companions = new ArrayList<Traveler>();
				QueryBuilder<ItineraryTraveller, Integer> itQb = this.getItineraryTravelerDataDao().queryBuilder();
				QueryBuilder<Traveler, Integer> tQb = this.getTravelerDataDao().queryBuilder();
				itQb.where().eq("itineraryId", itinerary.getId());
				// The join returns only travelers that have an ItineraryTraveller row for this
				// itinerary.
				companions.addAll(this.getTravelerDataDao().query(tQb.join(itQb).prepare()));
				itinerary.setCompanions(companions);
			}
			trip.setItineraries(itineraries);
			
			// fetch trip's companions
			ArrayList<Traveler> tripCompanions = new ArrayList<Traveler>();
			QueryBuilder<TripTraveller, Integer> ttQb = this.getTripTravelerDataDao().queryBuilder();
			QueryBuilder<Traveler, Integer> tQb = this.getTravelerDataDao().queryBuilder();
			ttQb.where().eq("tripId", trip.getId());
			tripCompanions.addAll(this.getTravelerDataDao().query(tQb.join(ttQb).prepare()));
			trip.setCompanions(tripCompanions);
			
			// fetch owner's data
			QueryBuilder<TripOwner, Integer> tooQb = this.getTripOwnerDataDao().queryBuilder();
			QueryBuilder<Traveler, Integer> toQb = this.getTravelerDataDao().queryBuilder();
			tooQb.where().eq("tripId", trip.getId());
			// get(0) throws when the trip has no TripOwner row. The exception is caught below and
			// the method returns false.
			trip.setOwner(this.getTravelerDataDao().query(toQb.join(tooQb).prepare()).get(0));
			trip.setOwnersHometown(this.getLocationDataDao().queryForId(trip.getOwner().getId()));
        
			return allCorrect;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Removes element from database specified by ID.
     */
    private boolean removeTrip(int ID){
    	// Child rows are deleted before the trip row. Returns false when the id is unknown or any
    	// delete throws, possibly after some rows are already gone.
    	try {
    		boolean remove = true;
    		Trip trip = this.getTripsDataDao().queryForId(ID);
    		if (trip != null){
    			// remove all itineraries' companions
    			for (Itinerary itinerary: this.getItineraryDataDao().queryForEq("trip_id", ID)){
    				DeleteBuilder<ItineraryTraveller, Integer> delIT = this.getItineraryTravelerDataDao().deleteBuilder();
    				delIT.where().eq("itineraryId", itinerary.getId());
    				this.getItineraryTravelerDataDao().delete(delIT.prepare());
    			}
    			
    			// remove itineraries
    			ArrayList<Itinerary> tmp = (ArrayList<Itinerary>) this.getItineraryDataDao().query(
    		        	        this.getItineraryDataDao().queryBuilder().where().eq("trip_id", ID).prepare()); 
    			for (Itinerary itinerary: tmp)
    				this.getItineraryDataDao().delete(itinerary);
    			
    			// remove all trip's companions
    			DeleteBuilder<TripTraveller, Integer> delC = this.getTripTravelerDataDao().deleteBuilder();
				delC.where().eq("tripId", ID);
				this.getTripTravelerDataDao().delete(delC.prepare());
				
				// remove trips' owner
				List<TripOwner> owners = this.getTripOwnerDataDao().queryForEq("tripId", ID);
		        DeleteBuilder<TripOwner, Integer> delO = this.getTripOwnerDataDao().deleteBuilder();
		        delO.where().eq("tripId", ID);
		        this.getTripOwnerDataDao().delete(delO.prepare());
		        
		        // remove owner's hometown, stored under the owner's id, once no other trip of the owner is left
		        for (TripOwner owner: owners)
		        	if (this.getTripOwnerDataDao().queryForEq("traveler_id", owner.traveler.getId()).isEmpty())
		        		this.getLocationDataDao().deleteById(owner.traveler.getId());
		        
		        // remove trip
		    	this.getTripsDataDao().deleteById(ID);            
		    	
    		} else {
    			remove = false;
    		}
    		return remove;
    	} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
    	
    }
    
    /**
     * Put new fb friends list. Returns true, if update was done properly. Otherwise - false.
     */
    public boolean putFBFriends(ArrayList<FBFriend> list){
    	boolean allCorrect = true;
    	
    	try {
			// The table is emptied first, so friends missing from the new list disappear. If the
			// clear fails, the new list is merged into the old rows and false is returned. An
			// empty list leaves the table empty and returns true.
			TableUtils.clearTable(this.connectionSource, FBFriend.class);
		} catch (SQLException e) {
			e.printStackTrace();
			allCorrect = false;
		}
    	
    	for(FBFriend fbfItem: list){
    		try {
				this.getFBFriendDataDao().createOrUpdate(fbfItem);
			} catch (SQLException e) {
				e.printStackTrace();
				allCorrect = false;
			}  	
    	}
    	return allCorrect;
    }
    
    /**
     * Reads fb friends from database. Returns list of friends.
     */
    public ArrayList<FBFriend> getFBFriends(){
    	ArrayList<FBFriend> list = new ArrayList<FBFriend>();
    	try {
    		ArrayList<FBFriend> tmp = (ArrayList<FBFriend>) this.getFBFriendDataDao().queryForAll(); 
			list.addAll(tmp);			
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	return list;
    }
    
    /**
     * Clears data base
     */
    public void clearDB() throws SQLException{
    	// Empties every table but keeps the schema. The first failing table throws, and the tables
    	// after it are not cleared.
    	ConnectionSource cs = getConnectionSource();
    	TableUtils.clearTable(cs, Trip.class);
    	TableUtils.clearTable(cs, Itinerary.class);
    	TableUtils.clearTable(cs, Traveler.class);
    	TableUtils.clearTable(cs, TripOwner.class);
    	TableUtils.clearTable(cs, LocationItem.class);
    	TableUtils.clearTable(cs, TripTraveller.class);
    	TableUtils.clearTable(cs, ItineraryTraveller.class);
    	TableUtils.clearTable(cs, FBFriend.class);
    }
}
