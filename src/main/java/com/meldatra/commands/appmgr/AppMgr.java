/*
 * Command-line entry point that takes an operation name and its arguments, makes one
 * app-management call to Android system services over Binder, and prints the operation name with a
 * numeric result before exiting. handleCommand dispatches on args[0]. Every command except admin
 * removal first binds the package service into mPackageManager, which the move, cache and
 * component paths then use. Hidden service methods whose signatures gained a user id on newer API
 * levels are found by reflection and called for the owner user. Asynchronous calls pass a Binder
 * observer and block on its monitor until the callback sets its finished flag, then map the
 * reported result to a return code.
 */
package com.meldatra.commands.appmgr;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

/** This command line tool serves as an interface to app management services
 * provided by Android Application Framework.
 * 
 * Supported operations are clearing cache and data, moving packages,
 * enabling or disabling components and removing device admins.<p>
 * 
 * Each command prints <em>command=returnCode</em> to standard output and exits.
 */
public class AppMgr {
	
	/**
	 * Values compared against args[0] in handleCommand; they are also the key printed before "="
	 * in the output line.
	 */
	public static final String COMMAND_DISABLE_COMPONENTS = "disableComponents";
	public static final String COMMAND_ENABLE_COMPONENTS = "enableComponents";
	public static final String COMMAND_REMOVE_ACTIVE_ADMIN = "removeActiveAdmin";
	public static final String COMMAND_MOVE_PACKAGE = "movePackage";
	public static final String COMMAND_CLEAR_CACHE = "clearCache";
	public static final String COMMAND_CLEAR_DATA = "clearData";
	
	/**
	 * Printed after "=" to report the outcome: 0 for success, -1 for a general failure, and -101
	 * when a move fails for lack of storage.
	 */
	public static final int RETURN_CODE_SUCCESS = 0;
	public static final int RETURN_CODE_FAILED = -1;
	public static final int RETURN_CODE_CUSTOM = -100;
	public static final int RETURN_CODE_MOVE_FAILED_INSUFFICIENT_STORAGE = -101;
	
	/**
	 * Set first in handleCommand, because returnCommand reads it to build the output key.
	 */
	String mCommand;
	
 	/**
 	 * Bound only on the non-admin branch; the move, cache and component methods dereference it and
 	 * assume that branch ran.
 	 */
 	IPackageManager mPackageManager;

	public static void main(String[] args) { 		
		new AppMgr().handleCommand(args);
	}

	private void handleCommand(String[] args) {
		// Admin removal and move read args[1] and args[2], the other commands read args[1]; too
		// few arguments throws ArrayIndexOutOfBoundsException before anything is printed.
		mCommand = args[0];
		
		if (mCommand.equals(COMMAND_REMOVE_ACTIVE_ADMIN))
		{
			doRemoveActiveAdmin(args[1], args[2]);
		}
		else
		{		
			// The package service is looked up by its registered name "package"; a null binder
			// yields a null interface, which is reported as a failure.
			mPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
	    	if (mPackageManager == null) {
	    		returnCommand(RETURN_CODE_FAILED);	    		
	    	}
	    	else
	    	{ 
	    		if (mCommand.equals(COMMAND_MOVE_PACKAGE))
	    			doMovePackage(args[1], args[2]);
	    		else if (mCommand.equals(COMMAND_CLEAR_CACHE))
	    			if (doClearCache(args[1])) returnCommand(RETURN_CODE_SUCCESS); else returnCommand(RETURN_CODE_FAILED);
	    		else if (mCommand.equals(COMMAND_CLEAR_DATA))
	    		{
	    			if (doClearData(args[1])) returnCommand(RETURN_CODE_SUCCESS);else returnCommand(RETURN_CODE_FAILED);
	    		}
	    		else if (mCommand.equals(COMMAND_DISABLE_COMPONENTS))	    			
	    			doDisableComponents(args[1]);	    		
	    		else if (mCommand.equals(COMMAND_ENABLE_COMPONENTS))	    		
	    			doEnableComponents(args[1]);	    		
	    	}
		}		
	}		
  
    /**
     * System.exit ends the VM, so no code after a call to this method runs, and each command
     * prints exactly one line; print adds no trailing newline.
     */
    private void returnCommand(int returnCode) {
        System.out.print(mCommand + "=" + returnCode);
        System.exit(0);
    }
    
    /*
     * Removes the given device admin component through IDevicePolicyManager,
     * accessed by reflection.
     */
    public boolean doRemoveActiveAdmin(String packageName, String componentClassName)
    {    
    	// Device policy services start at API 8, so older devices have no admin to remove and
    	// success is reported without any call.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
    	{
    		returnCommand(RETURN_CODE_SUCCESS);
    		return true;
    	}
    	
    	try
    	{
	    		// The interface and its Stub are loaded by name and invoked by reflection rather
	    		// than referenced directly, so this class resolves on devices without them.
	    		Class<?> clazz_IDevicePolicyManager = Class.forName("android.app.admin.IDevicePolicyManager");
	    		Class<?> clazz_IDevicePolicyManagerStub = Class.forName("android.app.admin.IDevicePolicyManager$Stub");
	    		
	    		Method method_asInterface = clazz_IDevicePolicyManagerStub.getMethod("asInterface", IBinder.class);
	    		
	    		Object /* IDevicePolicyManager */ instance_IDevicePolicyManager = 
	    			 method_asInterface.invoke(null, ServiceManager.getService("device_policy"));
	    		  
	    		final ComponentName componentName = new ComponentName(packageName, componentClassName);
	    		
	    		
	    		// From API 17 removeActiveAdmin takes a user id; older releases expose the
	    		// single-argument overload, chosen below.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    		{
	    			//public void removeActiveAdmin(ComponentName adminReceiver, int userHandle) 
	    			Method method_removeActiveAdmin = clazz_IDevicePolicyManager.getMethod("removeActiveAdmin", ComponentName.class, int.class);
	    			method_removeActiveAdmin.invoke(instance_IDevicePolicyManager, componentName, UserHandle.USER_OWNER);
	    		}
	    		else
	    		{
	    			Method method_removeActiveAdmin = clazz_IDevicePolicyManager.getMethod("removeActiveAdmin", ComponentName.class);
	    			method_removeActiveAdmin.invoke(instance_IDevicePolicyManager, componentName);    		
	    		}
    		
    	}
    	catch (Throwable t)
    	{
    		// Any reflection, lookup or remote error, including an exception thrown by the service
    		// and wrapped by invoke, is reported as -1.
    		returnCommand(RETURN_CODE_FAILED);
    		return false;
    	}
    	

		returnCommand(RETURN_CODE_SUCCESS);
		return true;
    }
    
    private void doMovePackage(String packageName, String where) {
        
        // Any value of where other than "internal" leaves the default, so an unknown location
        // moves the package to external media.
        int moveLocation = PackageManager.MOVE_EXTERNAL_MEDIA;
        if ("internal".equals(where)) {
            moveLocation = PackageManager.MOVE_INTERNAL;
        } else if ("external".equals(where)) {
            moveLocation = PackageManager.MOVE_EXTERNAL_MEDIA;
        }
        try {
            // The observer is passed to the service before this thread takes its monitor; the
            // finished flag covers a callback that arrives before wait() starts.
            PackageMoveObserver observer = new PackageMoveObserver();
            mPackageManager.movePackage(packageName, observer, moveLocation);
            synchronized (observer) {
                // Looping on finished, not a single wait, also absorbs spurious wakeups;
                // interrupts are ignored so the wait lasts until the callback.
                while (!observer.finished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException e) {
                    }
                }
                
                // The move callback reports package-manager install codes, so INSTALL_SUCCEEDED
                // means the move completed.
                if (observer.result == PackageManager.INSTALL_SUCCEEDED) {                    
                	returnCommand(RETURN_CODE_SUCCESS);
                } else {
                    // Only insufficient storage keeps its own code (-101); every other failure
                    // code collapses to -1.
                    switch (observer.result) {
                        case PackageManager.MOVE_FAILED_INSUFFICIENT_STORAGE:                            
                        	returnCommand(RETURN_CODE_MOVE_FAILED_INSUFFICIENT_STORAGE);
                            break;                        
                        default:
                        	returnCommand(RETURN_CODE_FAILED);
                            break;
                    }
                }
            }
        } catch (Exception e) {
        	returnCommand(RETURN_CODE_FAILED);
        }
    }    
		
    /**
     * Returns true only when the observer reports success; any exception, including a remote
     * failure, leaves the result false.
     */
    private boolean doClearCache(String packageName) {
    	boolean success = false;
        try {
            ClearCacheObserver observer = new ClearCacheObserver();
            mPackageManager.deleteApplicationCacheFiles(packageName, observer);           
            synchronized (observer) {
                while (!observer.finished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (observer.succeeded)
                {
                	success = true;
             	}
            }
          }    catch (Exception e) {	            	
	    	}
	    	return success;
    }        
    
    /**
     * Clears a package's data through the activity manager rather than the package manager, with
     * the overload chosen by API level and a ClearDataObserver to receive completion.
     */
    private boolean doClearData(String packageName)
    {    	
    	boolean success = false;
        try {
        			
            Method method_clearApplicationUserData;

            // From API 16 clearApplicationUserData takes an extra int user id; the lookup picks
            // the matching overload so invoke below gets the right arity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {   	
            	method_clearApplicationUserData =  IActivityManager.class.getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class, Integer.TYPE);            
            }
            else
            {
            	method_clearApplicationUserData =  IActivityManager.class.getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);
            }            
            
        	ClearDataObserver observer = new ClearDataObserver();  
        	
        	// The invoke result is unboxed from Boolean; it is true when the service accepted the
        	// request.
        	IActivityManager am = ActivityManagerNative.getDefault();        	
        	boolean accepted;
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        	{
        		
        		//public boolean clearApplicationUserData(String packageName,
                //        IPackageDataObserver observer, int userId)
        		accepted = (Boolean) method_clearApplicationUserData.invoke(am, packageName, observer, UserHandle.USER_OWNER);
        	}
        	else
        	{	//public boolean clearApplicationUserData(String packageName,
            //      IPackageDataObserver observer)
        		accepted = (Boolean) method_clearApplicationUserData.invoke(am, packageName, observer);
        	}
        		      
        	
            // The wait and the result handling here match doClearCache. Any exception gives false. A
            // request the service refuses (false) never reaches the observer, so it is not waited for.
            synchronized (observer) {
                while (accepted && !observer.finished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException e) {
                    }
                }    
                
                // For a refused request succeeded is still false, so the method returns false.
                if (observer.succeeded)
                	success = true;
            }
          }    catch (Exception e) {	            	
	    	}
	    	return success;    
    }
    
  /**
   * Reads a serialized list of flattened component names from configFile and sets each to enabled
   * or disabled for the owner user. A missing file is reported as success with no components
   * changed.
   */
  private boolean setComponentState(String configFile, boolean _enabled)
  {
        File file = new File(configFile);

        
        if (file.exists()) {                 
            FileInputStream fstr = null;
            ObjectInputStream str = null;
            try {
            	Method method_setComponentEnabledSetting;
            	
            	// The four-argument overload (flags, user id) exists from API 16; older devices
            	// use the three-argument one, and each invoke below must match the method found
            	// here.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            	{
            		//void setComponentEnabledSetting(in ComponentName componentName, int newState, int flags, int userId);
            		
            		method_setComponentEnabledSetting = IPackageManager.class.getMethod("setComponentEnabledSetting", 
            				ComponentName.class , int.class , int.class , int.class);            		
            	}
            	else
            	{
            		//void setComponentEnabledSetting(in ComponentName componentName, int newState, int flags);
            		method_setComponentEnabledSetting = IPackageManager.class.getMethod("setComponentEnabledSetting", 
            				ComponentName.class , int.class , int.class);            		
            	}
            	
            	int state;
            	if (_enabled)
            	{
                		state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;                	
                }
                else
                {
                	state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
            	            	
                fstr = new FileInputStream(file);                
                str = new ObjectInputStream(fstr);                    
                        
                                
                // The file layout is an int count followed by that many UTF strings, each a
                // flattened component such as "com.example/.Receiver"; a count of 0 changes
                // nothing and still reports success.
                final int N = str.readInt();
                for (int i=0; i<N; i++)
                {                	
                	ComponentName componentName = ComponentName.unflattenFromString(str.readUTF());                	                
                	
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                	{   
                		// Flags 0 is passed on both paths; a failure on any entry jumps to the
                		// catch, so components before it keep their new state.
                		method_setComponentEnabledSetting.invoke(mPackageManager,  componentName, state, 0, UserHandle.USER_OWNER);
                	}
                	else
                	{
                		method_setComponentEnabledSetting.invoke(mPackageManager,  componentName, state, 0);
                	}                	
                }
                
            } catch (Exception e) {
            	// Reports -1 on the first failing lookup, read or invoke, even if earlier entries
            	// were already applied.
            	returnCommand(RETURN_CODE_FAILED);
            } finally {            
                try {
                    if (str != null) {
                        str.close();
                    }
                    if (fstr != null) {
                        fstr.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        
        // Reached both after a full pass over the list and when the file does not exist.
        returnCommand(RETURN_CODE_SUCCESS);
        
        return true;
    } 
        
    public boolean doEnableComponents(String configFile)
    {
    	return setComponentState(configFile, true); 
    }
    
    public boolean doDisableComponents(String configFile)
    {
    	return setComponentState(configFile, false);
    }
    
    /**
     * Rebuilds an IntentFilter from parcel bytes written as an int length and the raw data, read
     * by readParcel.
     */
    public IntentFilter readIntentFilter (ObjectInputStream str) throws IOException {
                
        return IntentFilter.CREATOR.createFromParcel(readParcel(str));            
    }
    
    /**
     * Reads an int count and then that many length-prefixed component parcels; a count of 0 gives
     * an empty array and a negative count throws NegativeArraySizeException.
     */
    public ComponentName[] readComponentArray (ObjectInputStream str) throws IOException {
        
        final int N = str.readInt();        
        ComponentName[] components = new ComponentName[N];
        for (int i=0; i<components.length; i++)
            components[i] = readComponentName(str);
        
        return components;            
    }
    
    public ComponentName readComponentName (ObjectInputStream str) throws IOException {
        
        return ComponentName.CREATOR.createFromParcel (readParcel(str));        
    }
    
    public Parcel readParcel (ObjectInputStream str) throws IOException {
        
        // Length-prefixed framing, for example an int 24 followed by 24 bytes of marshalled parcel
        // data; readFully throws EOFException if the stream ends early.
        int len = str.readInt();
        byte[] data = new byte[len];
        str.readFully(data);     
        
        Parcel p = Parcel.obtain();
        // Unmarshalling leaves the read position at the end of the data, so it is reset to 0
        // before the CREATOR reads the parcel.
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);

        return p;       
    }
       

    /**
     * Completion callback for cache deletion, called on a Binder thread; updating the fields and
     * calling notifyAll under the same monitor is what wakes the loop in doClearCache.
     */
    class ClearCacheObserver extends IPackageDataObserver.Stub {
	        boolean finished = false;
	        boolean succeeded = false;
	        
	        @Override
	        public void onRemoveCompleted(final String packageName, final boolean succeeded) {
	            synchronized (this) {
	                finished = true;
	                this.succeeded = succeeded;
	                notifyAll();
	            }
	        }
    }

    /**
     * Same handshake as ClearCacheObserver, used by doClearData and woken once the data removal
     * completes.
     */
    class ClearDataObserver extends IPackageDataObserver.Stub {
        boolean finished = false;
        boolean succeeded = false;
        
        @Override
        public void onRemoveCompleted(final String packageName, final boolean succeeded) {
            synchronized (this) {
                finished = true;
                this.succeeded = succeeded;
                notifyAll();
            }
        }
    }

    /**
     * Receives the package-manager result code for a move, which doMovePackage turns into its own
     * return codes.
     */
    class PackageMoveObserver extends IPackageMoveObserver.Stub {
        boolean finished = false;
        int result;
        
        /**
         * result is written before notifyAll inside the monitor, so the waiting thread sees it
         * once finished reads true.
         */
        public void packageMoved(String packageName, int returnCode) throws RemoteException {
            synchronized (this) {
                finished = true;
                result = returnCode;
                notifyAll();
            }            
        }        
    }
}
