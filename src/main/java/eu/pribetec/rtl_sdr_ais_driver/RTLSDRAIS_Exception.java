/*
 * Defines a checked exception that carries a numeric error id and builds two texts from it: a
 * localized message and a suggested solution. The id ranges come from separate places: negative
 * libusb-style codes, negative test-open codes, small positive exit codes, and Java or Android
 * codes of 100 and up. Both constructors pass the id through the static lookups setMessage and
 * setSolution before the object exists. Callers read the public id and solution fields next to
 * getMessage(). Any id without a case of its own falls through to a generic default text.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import eu.pribetec.rtl_sdr_ais_driver.tools.StrRes;

/**
 * The class show the exceptions
 */
public class RTLSDRAIS_Exception extends Exception {

    /**
     * Sentinel id for an error that has no more specific code; setMessage has no case for it, so
     * it reaches the default branch.
     */
    public static final int UNKNOWN = 9999;

	private static final long serialVersionUID = 1L;
    /**
     * Public and final, so handlers can switch on the code after catching, for example to tell a
     * libusb failure (negative) from a Java-side one (200 and up).
     */
    public final int id;
    
    /**
     * Exit codes 0 to 29: none of these has its own message case, so their text is the caller's
     * msg or "Unknow Exception =<id>", and only EXIT_ABNORMAL_EXIT has a specific solution.
     */
    public static final int EXIT_OK = 0;
    public static final int EXIT_ALREADY_OPEN = 1;
    public static final int EXIT_INVALID_FD = 2;
    public static final int EXIT_ARGS_UNEXPECTED = 5;
    public static final int EXIT_ARGS_LFREQ_RFREQ = 6;      /// error on args left_freq or right_freq
    public static final int EXIT_ARGS_LR_FREQU_TOO_BIG = 7;
    public static final int EXIT_ARGS_LCHAN_RCHAN      = 8;
    public static final int EXIT_ARGS_BANDWIDTH       = 9;      /// bandwidth is not valid
    
    public static final int EXIT_NO_DEVICES                     =15;
    public static final int EXIT_FAILED_TO_OPEN_DEVICE          =16;
    
    public static final int EXIT_OPEN_DEVICE_ERROR   =17; 
    public static final int EXIT_RESET_BUFFER_ERROR  =18; 
    public static final int EXIT_TUNER_GAIN_MODE     =19;
    public static final int EXIT_AUTO_GAIN           =20;
    public static final int EXIT_AIS_DECODER         =21; 
    public static final int EXIT_SET_PPM             =22;
    public static final int EXIT_SET_FREQ            =23;                     /// set frequency failed
    public static final int EXIT_SET_RATE            =24;                     /// set rate failed
    public static final int EXIT_DEMOD_THREAD        =25;                 /// start demod thread failed
    public static final int EXIT_SETBANDWIDTH        =26;                 /// set bandwidth failed
    public static final int EXIT_FORCED              =27;        	     /// normal exit after forced stop
    public static final int EXIT_NPOSSI_ALREADY_CLOSE=28;           	     /// abnormal exit after forced stop already close
    public static final int EXIT_ABNORMAL_EXIT         =29;
    
    /**
     * Codes -50 to -55 sit below the libusb range of -1 to -12, with -99 kept for OTHER, so the
     * two negative groups never collide.
     */
    public static final int EXIT_TEST_RTLSDR_OPEN1   =-50; 
    public static final int EXIT_TEST_RTLSDR_OPEN2   =-51; 
    public static final int EXIT_TEST_RTLSDR_OPEN3   =-52; 
    public static final int EXIT_TEST_RTLSDR_OPEN4   =-53; 
    public static final int EXIT_TEST_RTLSDR_OPEN5   =-54; 
    public static final int EXIT_TEST_RTLSDR_OPEN6   =-55; 
    
    
    /**
     * Values match the negative error codes of the libusb C library, so a native return value can
     * be passed straight in as the id.
     */
    public static final int LIBUSB_ERROR_IO           =-1; 
    public static final int LIBUSB_ERROR_INVALID_PARAM=-2; 
    public static final int LIBUSB_ERROR_ACCESS       =-3; 
    public static final int LIBUSB_ERROR_NO_DEVICE    =-4; 
    public static final int LIBUSB_ERROR_NOT_FOUND    =-5; 
    public static final int LIBUSB_ERROR_BUSY         =-6; 
    public static final int LIBUSB_ERROR_TIMEOUT      =-7; 
    public static final int LIBUSB_ERROR_OVERFLOW     =-8; 
    public static final int LIBUSB_ERROR_PIPE         =-9; 
    public static final int LIBUSB_ERROR_INTERRUPTED  =-10; 
    public static final int LIBUSB_ERROR_NO_MEM       =-11; 
    public static final int LIBUSB_ERROR_NOT_SUPPORTED=-12; 
    public static final int LIBUSB_ERROR_OTHER        =-99;
    
    /** Android errors always have big values like 200,202 ... etc*/
    
    public static final int JAVA_DO_ERROR_PERMISSION_DENIED=  200;
    public static final int JAVA_DO_ERROR_PERMISSION_DENIED_LOST = 201;
    public static final int JAVA_DO_ERROR_NO_DEVICE_FOUND       =  202;
    public static final int JAVA_DO_ERROR_DEVICE_OPEN           =  203;
    public static final int JAVA_DO_OTHER_EXCEPTION             =204;
    public static final int JAVA_DO_SERVICE_DISCONNECTED        =205;
    public static final int JAVA_DO_ARGS_EMPTYWRONG             =206;
    public static final int JAVA_NATIVE_ALREADY_RUNS            =207;
    public static final int JAVA_NATIVE_CANT_RESTART            =208;
    /**
     * Codes 100 to 102 share the Java group but lie below the 200 range; only 100 and 101 get
     * their own message text.
     */
    public static final int JAVA_NATIVE_EXCPETION               =102;
    public static final int JAVA_NATIVE_BR_EXIT_UNKNOWN         =100;
    public static final int JAVA_NATIVE_BR_CANT_CLOSE           =101;
    
    public static final int JAVA_EXCEPTION                     =209;
    public static final int JAVA_REGISTER_USB_BROADCAST        =210;
    
    /**
     * Must be static because its result is the argument to super(), which runs before any instance
     * state exists. The msg argument is used only by the default branch, so a caller's text is
     * dropped for every listed id. For example, id -6 with msg "x" yields the busy-device resource
     * text.
     */
    private static String setMessage(int id,String msg){
    	switch(id){
    		// Each case returns the text of the named Android string resource through StrRes, so
    		// the message follows the device locale.
    		case LIBUSB_ERROR_IO           :return StrRes.get(R.string.exception_LIBUSB_ERROR_IO); 
    		case LIBUSB_ERROR_INVALID_PARAM:return StrRes.get(R.string.exception_LIBUSB_ERROR_INVALID_PARAM); 
    		case LIBUSB_ERROR_ACCESS       :return StrRes.get(R.string.exception_LIBUSB_ERROR_ACCESS); 
    		case LIBUSB_ERROR_NO_DEVICE    :return StrRes.get(R.string.exception_LIBUSB_ERROR_NO_DEVICE); 
    		case LIBUSB_ERROR_NOT_FOUND    :return StrRes.get(R.string.exception_LIBUSB_ERROR_NOT_FOUND); 
    		case LIBUSB_ERROR_BUSY         :return StrRes.get(R.string.exception_LIBUSB_ERROR_BUSY); 
    		case LIBUSB_ERROR_TIMEOUT      :return StrRes.get(R.string.exception_LIBUSB_ERROR_TIMEOUT); 
    		case LIBUSB_ERROR_OVERFLOW     :return StrRes.get(R.string.exception_LIBUSB_ERROR_OVERFLOW); 
    		case LIBUSB_ERROR_PIPE         :return StrRes.get(R.string.exception_LIBUSB_ERROR_PIPE); 
    		case LIBUSB_ERROR_INTERRUPTED  :return StrRes.get(R.string.exception_LIBUSB_ERROR_INTERRUPTED); 
    		case LIBUSB_ERROR_NO_MEM       :return StrRes.get(R.string.exception_LIBUSB_ERROR_NO_MEM); 
    		case LIBUSB_ERROR_OTHER        :return StrRes.get(R.string.exception_LIBUSB_ERROR_OTHER); 
    		
    		case EXIT_TEST_RTLSDR_OPEN1   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN1); 
    		case EXIT_TEST_RTLSDR_OPEN2   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN2); 
    		case EXIT_TEST_RTLSDR_OPEN3   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN3); 
    		case EXIT_TEST_RTLSDR_OPEN4   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN4); 
    		case EXIT_TEST_RTLSDR_OPEN5   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN5); 
    		case EXIT_TEST_RTLSDR_OPEN6   :return StrRes.get(R.string.exception_EXIT_TEST_RTLSDR_OPEN6); 
    		
    		case JAVA_DO_ERROR_PERMISSION_DENIED:        return StrRes.get(R.string.exception_USB_PERMISSION_DENIED);
    		case JAVA_DO_ERROR_PERMISSION_DENIED_LOST:   return StrRes.get(R.string.exception_USB_PERMISSION_DENIED_LOST);
    		case JAVA_DO_ERROR_NO_DEVICE_FOUND:          return StrRes.get(R.string.exception_USB_NO_DEVICE_FOUND);
    		case JAVA_DO_ERROR_DEVICE_OPEN:              return StrRes.get(R.string.exception_USB_DEVICE_OPEN);
    		case JAVA_DO_SERVICE_DISCONNECTED:           return StrRes.get(R.string.exception_JAVA_SERVICE_DISCON);
    		case JAVA_DO_ARGS_EMPTYWRONG:                return StrRes.get(R.string.exception_JAVA_ARGS_EMPTYWRONG);
    		case JAVA_NATIVE_ALREADY_RUNS:               return StrRes.get(R.string.exception_NATIVE_ALREADY_RUNS);
    		case JAVA_NATIVE_CANT_RESTART:               return StrRes.get(R.string.exception_NATIVE_CANT_RESTART);
    		case JAVA_NATIVE_BR_CANT_CLOSE:              return StrRes.get(R.string.exception_NATIVE_CANT_CLOSE);
    		case JAVA_NATIVE_BR_EXIT_UNKNOWN:            return StrRes.get(R.string.exception_NATIVE_EXIT_UNKONOWN);
    		case JAVA_EXCEPTION:                          return StrRes.get(R.string.exception_JAVA_EXCEPTION);    
    		case JAVA_REGISTER_USB_BROADCAST:             return StrRes.get(R.string.exception_JAVA_REGISTER_USB_BROADCAST);    
    		// For an unlisted id, a non-empty caller message wins; null or "" gives the fallback.
    		// For example, id 12345 with null gives "Unknow Exception =12345".
    		default                                    :  return msg!=null && !msg.isEmpty()?msg: "Unknow Exception ="+id;
    	}
    }
    
    /**
     * Only five ids have a specific hint; every other id, including all libusb codes, gets the
     * generic solution_NOT_KNOWN text.
     */
    private static String setSolution(int id){
		switch(id){
		case JAVA_DO_ERROR_PERMISSION_DENIED:      return StrRes.get(R.string.solution_USB_PERMISSION_DENIED);
		case JAVA_DO_ERROR_NO_DEVICE_FOUND:        return StrRes.get(R.string.solution_USB_NO_DEVICE_FOUND);
		case JAVA_DO_ARGS_EMPTYWRONG:              return StrRes.get(R.string.solution_JAVA_ARGS_EMPTYWRONG);
		case JAVA_NATIVE_ALREADY_RUNS:               return StrRes.get(R.string.solution_JAVA_NATIVE_ALREADY_RUNS);
		case EXIT_ABNORMAL_EXIT:                     return StrRes.get(R.string.solution_EXIT_ABNORMAL_EXIT);
		default                                    :  return StrRes.get(R.string.solution_NOT_KNOWN);
		}
    }
    
    /**
     * Use this form when no extra text is available; unlisted ids then get the "Unknow Exception
     * =" fallback.
     */
    public RTLSDRAIS_Exception(int id ){
    	super(setMessage(id,null));
    	this.solution = setSolution(id);
    	this.id       = id;
    }
    /**
     * Use this form for an unlisted id together with a readable msg. For a listed id the msg has
     * no effect.
     */
    public RTLSDRAIS_Exception(int id,String msg){
    	super(setMessage(id,msg));
    	this.solution = setSolution(id);
    	this.id       = id;
    }
    /**
     * The field initializer runs after super() and before the rest of the constructor body, so
     * both constructors always overwrite this placeholder.
     */
    public String solution = "not initali";
}
