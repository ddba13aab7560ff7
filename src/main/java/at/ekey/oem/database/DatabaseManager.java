package at.ekey.oem.database;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.Relay.RelayType;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lazy singleton holding one DAO per table; DAOs stay null if creation fails, and later calls then
 * throw NullPointerException.
 */
public class DatabaseManager {
    
    Dao<User, Integer> mUserDao;
    Dao<Access, Integer> mAccessDao;
    Dao<Relay, Integer> mRelaysDao;
    Dao<BtDevice, Long> mDeviceDao;


    private static DatabaseManager instance;

    protected DatabaseManager()
    {
        try
        {
            DatabaseHelper databaseHelper = new DatabaseHelper(EkeyApplication.getApp());
            this.mUserDao = databaseHelper.getDao(User.class);
            this.mAccessDao = databaseHelper.getDao(Access.class);
            this.mRelaysDao = databaseHelper.getDao(Relay.class);
            this.mDeviceDao = databaseHelper.getDao(BtDevice.class);
            
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }
    }

    public Dao<User, Integer> getUserDao()
    {
        return mUserDao;
    }
    
    public Dao<Access, Integer> getAccessDao()
    {
        return mAccessDao;
    }
    
    public Dao<Relay, Integer> getRelaysDao()
    {
        return mRelaysDao;
    }
    
    public Dao<BtDevice, Long> getDeviceDao()
    {
    	return mDeviceDao;
    }

    /**
     * Not synchronized; concurrent first calls can create two instances.
     */
    public static DatabaseManager getInstance()
    {
        if (instance == null)
        {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Get the current device from the database
     * @return Returns a {@link BtDevice} object. If there is no device saved, an exception is thrown!
     * @throws SQLException
     */
    public BtDevice getDevice() throws SQLException {
        List<BtDevice> list = this.mDeviceDao.queryForAll();
        if(list.size()>0) return list.get(0);
        
        throw new SQLException("No device found in db");
        
    }

    /**
     * Create a device entry in the database
     * @param device {@link BtDevice} object to create a database entry of.
     * @throws SQLException
     */
    public void createDevice(BtDevice device) throws SQLException
    {
        Dao<BtDevice, Long> deviceDao = this.getDeviceDao();
        deviceDao.createIfNotExists(device);
    }
    
    /**
     * Get all users, ordered by name ignoring case
     * @param handler {@link ResultListUserHandler} object to return the result
     * @throws SQLException
     */
    public void getUser(ResultListUserHandler handler) throws SQLException
    {
        QueryBuilder<User, Integer> queryBuilder = this.mUserDao.queryBuilder();
        queryBuilder.orderByRaw("name COLLATE NOCASE");
        List<User> users = mUserDao.query(queryBuilder.prepare());
        // The handler is not called when the query returns null, so callers may never receive a
        // callback.
        if(users != null)
        {
            handler.onServiceDbResult(users);
        }
    }
    
    /**
     * add an user
     * @param user
     * @throws SQLException
     */
    public void createUser(User user) throws SQLException
    {
        this.mUserDao.createIfNotExists(user);
    }
    
    /**
     * update an user model
     * @param model
     * @throws SQLException
     */
    public void updateUser(User model) throws SQLException
    {
        this.mUserDao.update(model);
    }

    /**
     * Delete a given user and its access rights
     * @param userId User id to delete
     * @throws SQLException
     */
    public void deleteUser(int userId) throws SQLException {
        // Access rows are deleted before the user so that no access row is left pointing at a
        // removed user_id.
        List<Access> accessRights = this.mAccessDao.queryForEq("user_id", userId);
        for (Access access : accessRights) {
            this.deleteAccess(access);
        }
        this.mUserDao.deleteById(userId);
    }

    /**
     * Get all access rights for a given user id
     * @param userId User's id, which access rights to return
     * @param handler {@link ResultListAccessHandler} object to return the result
     * @throws SQLException
     */
    public void getAccessRightsByUser(int userId, ResultListAccessHandler handler) throws SQLException
    {
        List<Access> accessRights = this.mAccessDao.queryForEq("user_id", userId);
        handler.onServiceDbResult(accessRights);
    }

    /**
     * Get all access rights for a given relay id
     * @param relayId Relay's id, which access rights to return
     * @param handler {@link ResultListAccessHandler} object to return the result
     * @throws SQLException
     */
    public void getAccessRightsByRelay(int relayId, ResultListAccessHandler handler) throws SQLException
    {
        List<Access> accessRights = this.mAccessDao.queryForEq("relay_id", relayId);
        handler.onServiceDbResult(accessRights);
    }

    /**
     * Get all relays from database
     * @param handler {@link ResultListRelayHandler} object to return the result
     * @throws SQLException
     */
    public void getRelays(ResultListRelayHandler handler) throws SQLException
    {
        List<Relay> relays = this.mRelaysDao.queryForAll();
        handler.onServiceDbResult(relays);
    }

    /**
     * Update a relay in the database
     * @param relay {@link Relay} object to update the database with
     * @throws SQLException
     */
    public void updateRelay(Relay relay) throws SQLException
    {
        this.mRelaysDao.update(relay);
    }

    /**
     * Create a database entry of a {@link Access} object
     * @param access Object to insert in database
     * @throws SQLException
     */
    public void createAccess(Access access) throws SQLException
    {
        this.mAccessDao.create(access);
    }

    /**
     * Delete a database entry of a {@link Access} object
     * @param access Object to delete from database
     * @throws SQLException
     */
    public void deleteAccess(Access access) throws SQLException
    {
        this.mAccessDao.delete(access);
    }

    /**
     * Update a database entry of a {@link Access} object
     * @param access Object to update
     * @throws SQLException
     */
    public void updateAccess(Access access) throws SQLException
    {
        this.mAccessDao.update(access);
    }

    /**
     * Insert a list of {@link User} objects into database or update the database if the objects already exists. Also checks for deleted objects to update
     * the database
     * @param userList List of user objects to insert or update
     * @throws SQLException
     */
    public void updateUsers(final List<User> userList) throws SQLException
    {
        // Users missing from the server list are deleted, and then every server user is created or
        // updated; the locally stored image is kept because server objects lack it.
        try
        {
            // The snapshot is taken before the batch, so id matching uses the state before any
            // deletes.
            final List<User> dbList = mUserDao.queryForAll();

            Callable<Void> callable = new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    boolean isInList;
                    for (User dbUser : dbList)
                    {
                        isInList = false;
                        for (User user : userList)
                        {
                            if (dbUser.getId() == user.getId())
                            {
                                isInList = true;
                                break;
                            }
                        }

                        if (!isInList)
                        { 
                            // user is not in server list -> delete
                            mUserDao.delete(dbUser);
                        } 
                    }

                    for (User user : userList)
                    {
                        for (User dbUser : dbList)
                        {
                            if (dbUser.getId() == user.getId())
                            {
                                user.setImg(dbUser.getImg());
                                break;
                            }
                        }

                        mUserDao.createOrUpdate(user);
                    }

                    return null;
                }
            };

            mUserDao.callBatchTasks(callable);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Exception: ", e);
        }
    }

    /**
     * Update all access rights for a given relay id
     * @param accessList List of {@link Access} objects, which is up to date
     * @param relayId Relay id of which all access rights should be updated
     * @throws SQLException
     */
    public void updateAccessRightsByRelay(List<Access> accessList, int relayId) throws SQLException
    {
        // Entries whose relay id differs are dropped, so only rows for this relay are written
        // back.
        List<Access> newList = new ArrayList<Access>(accessList.size());
        
        for (Access access : accessList)
        {
            if (access.getRelayId() == relayId)
                newList.add(access);
        }
        
        updateAccessByField("relay_id", relayId, newList);
    }
    
    /**
     * Update all access rights for a given user id
     * @param accessList List of {@link Access} objects, which is up to date
     * @param userId User id of which all access rights should be updated
     * @throws SQLException
     */
    public void updateAccessRightsByUser(List<Access> accessList, int userId) throws SQLException
    {
        List<Access> newList = new ArrayList<Access>(accessList.size());
        
        for (Access access : accessList)
        {
            if (access.getUserId() == userId)
                newList.add(access);
        }
        
        updateAccessByField("user_id", userId, newList);
    }

    /**
     * Replaces every access row matching fieldName = id with accessList inside one batch; an empty
     * list simply clears them.
     */
    private void updateAccessByField(final String fieldName, final int id, final List<Access> accessList)
    {
        try
        {
            Callable<Void> callable = new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    DeleteBuilder<Access, Integer> deleteBuilder = mAccessDao.deleteBuilder();
                    deleteBuilder.where().eq(fieldName, id);

                    mAccessDao.delete(deleteBuilder.prepare());
                    
                    for (Access access : accessList)
                    {
                        // Reattaches the stored User and Relay entities so the foreign fields
                        // refer to persisted rows; if none is found, the object's existing
                        // reference is kept.
                        User user = mUserDao.queryForId(access.getUserId());
                        if (user != null)
                            access.setUser(user);
                        
                        Relay relay = mRelaysDao.queryForId(access.getRelayId());
                        if (relay != null)
                        	access.setRelay(relay);
                        
                        mAccessDao.createOrUpdate(access);
                    }
                    
                    return null;
                }
            };
        
            mAccessDao.callBatchTasks(callable);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Exception: ", e);
        }
    }
    
    /**
     * Update relays with the ids of the given {@link Relay} object
     * @param relayList List of {@link Relay} objects to update
     */
    public void updateRelays(final List<Relay> relayList) throws SQLException
    {
        try
        {
            // With a null list, the loops inside the batch throw NullPointerException, and the
            // error is logged and thrown on as an SQLException.
            if(relayList != null){

                    // The admin relay (id 14) is appended to the caller's list so it always
                    // survives the sync; note this mutates the argument.
                    relayList.add(new Relay(14, EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.dialog_textonly_title_admin), true, true, 2.0,
                                    RelayType.Adminberechtigung));
            }


            final List<Relay> dbList = mRelaysDao.queryForAll();

            Callable<Void> callable = new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    for (Relay dbRelay : dbList)
                    {
                        boolean isInList = false;
                        for(Relay relay : relayList)
                        {
                            if (dbRelay.getId() == relay.getId())
                            {
                                isInList = true;
                                break;
                            }
                        }

                        if (!isInList)
                        { 
                            // relay is not in server list -> delete
                            mRelaysDao.delete(dbRelay);
                        } 
                    }

                    String[] mslRelays = EkeyApplication.getApp().getResources()
                    .getStringArray(R.array.msl_relays);
                    
                    for (Relay relay : relayList)
                    {
                        for (Relay dbRelay : dbList)
                        {
                            // The locally stored name and type override the incoming values for
                            // relays that already exist.
                            if (dbRelay.getId() == relay.getId())
                            {
                                relay.setName(dbRelay.getName());
                                relay.setRelayType(dbRelay.getRelayType());
                                break;
                            }
                        }

                        if (TextUtils.isEmpty(relay.getName()))
                        {
                            if (relay.getId() == 14)
                                relay.setName(EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.dialog_textonly_title_admin));
                            else if(EkeyApplication.getApp().isCompany(CompanyEnum.MSL) || (BundleSettings.getCompany() == CompanyEnum.MSL))
                                relay.setName(mslRelays[relay.getId()]);
                            else{
                            	// The default name is 1-based; for example relay id 0 is shown as
                            	// relay number 1.
                            	relay.setName(EkeyApplication.getApp().getApplicationContext().getResources().getString(R.string.relay_default_name, Integer.valueOf(relay.getId()+1)));
                            }
                        }
                        
                        mRelaysDao.createOrUpdate(relay);
                    }

                    return null;
                }
            };

            
            mRelaysDao.callBatchTasks(callable);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Exception: ", e);
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }
    
    
    /**
     * The exception argument is unused; only a generic toast is shown.
     */
    public static void handleSQLError(SQLException e1, final Activity owner)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                Toast.makeText(owner, owner.getString(R.string.error_default_sql), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
