/*
 * Bridges Java to a native AIS receiver library: static methods open and close the native driver,
 * and private callback methods pass its text, statistics, success and exit code on to registered
 * OnProcessTalkCallback listeners. start() first clears any earlier run, then spawns a run thread
 * that calls native open. Once open returns, that thread settles the exit code, forcing a close if
 * none was reported, delivers OnClosed and releases the library. Every native_* wrapper
 * initialises the library on demand under lockerinitNative. The exit state (exitcode,
 * exitcode_set, exitcode_msg) is shared between the run thread and the success and exit-code
 * callbacks.
 */
package eu.pribetec.rtl_sdr_ais_driver.core;

import eu.pribetec.rtl_sdr_ais_driver.RTLSDRAIS_Exception;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RtlAisJava {

    /**
     * Listener for driver events; each method runs on whichever thread dispatches it while
     * lockerTalkbacks is held, so a slow listener delays the others and blocks register and
     * unregister calls.
     */
    public static interface OnProcessTalkCallback {
        void OnProcessTalk(String msg);
        void OnNewAisStatistic(int fpc, int fac);
        void OnNewSoundLevelStatistic(int level0, int level1);
        void OnNewPPMStatistic(int probability, int index, int ppm_error);
        void OnOpened();
        void OnClosed(int exit_code, RTLSDRAIS_Exception e);
    }

    static {
        // Runs once at class initialisation, before any native method of this class can be called.
        System.loadLibrary("rtl_ais_andro");
    }

    /**
     * Set by native_init and cleared by native_release; the wrappers read it under
     * lockerinitNative, so init_native runs once per release.
     */
    private static volatile AtomicBoolean is_native_init = new AtomicBoolean(false);

    /**
     * Callers hold lockerinitNative, and the flag is set only after init_native returns, so a
     * concurrent wrapper waits on the lock instead of calling into a half-initialised library.
     */
    private static void native_init(){
        init_native();
        is_native_init.set(true);
    }
    private static void native_release(){
        release_native();
        is_native_init.set(false);
    }
    /**
     * Same pattern in each wrapper: initialise on demand under the lock, then make the native call
     * outside it, so a long native call does not hold up other wrappers' init check.
     */
    private static void native_forceclose(){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }
        forceclose();
    }
    private static void native_close(){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }
        close();
    }
    private static void native_close_fast(){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }
        close_fast();
    }
    /**
     * Used by start and wait_forDriverStopped; it also initialises the library when needed, so
     * polling after a release initialises it again.
     */
    public static boolean native_isRunning(){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }
        return isNativeRunning();
    }
    /**
     * Passes the configuration values to native open positionally, so this argument order has to
     * match the native declaration.
     */
    private static void native_open(int fd,
                                    String usbfs_path,
                                    int left_freq_hz,
                                    int right_freq_hz,
                                    int sample_rate,
                                    int output_rate,
                                    int dev_index,
                                    int ppm,
                                    int bandwidth,
                                    int ais_port,
                                    String ais_host,
                                    int sec_for_decoder_stat,
                                    int edge,
                                    int add_sample_num,
                                    int dc_filter,
                                    int agc,
                                    int show_nmea,
                                    int show_levels,
                                    int show_waterfall,
                                    int gain_percent
    ){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }

        Logger.i("RtlAisJava.java --> now go to native c");

        open(fd,usbfs_path,left_freq_hz,right_freq_hz,sample_rate,output_rate,dev_index,ppm,
                bandwidth,ais_port,ais_host,sec_for_decoder_stat,edge,add_sample_num,dc_filter,agc,
        show_nmea,show_levels,show_waterfall,gain_percent
    );
    }
    public static void native_StartSearchPPM(){
        synchronized (lockerinitNative){
            if(!is_native_init.get()) native_init();
        }
        start_ppm_serach();
    }


    private static native boolean init_native();
    private static native boolean release_native();
    private static native boolean isNativeRunning();
    private static native boolean support_ppm_serach();
    private static native boolean start_ppm_serach();
    private static native void open(int fd,
                            String usbfs_path,
                            int left_freq_hz,
                            int right_freq_hz,
                            int sample_rate,
                            int output_rate,
                            int dev_index,
                            int ppm,
                            int bandwidth,
                            int ais_port,
                            String ais_host,
                            int sec_for_decoder_stat,
                            int edge,
                            int add_sample_num,
                            int dc_filter,
                            int agc,
                            int show_nmea,
                            int show_levels,
                            int show_waterfall,
                            int gain_percent);
    private static native void close();

    private static native void close_fast();
    private static native void forceclose();
    /**
     * Forwards one text line to each listener's OnProcessTalk under lockerTalkbacks.
     */
    private static void printf_receiver(final String text){
        synchronized (lockerTalkbacks) {
            for(OnProcessTalkCallback cb : talk_callacks) cb.OnProcessTalk(text);
        }
    }
    /**
     * Uses the same OnProcessTalk method as printf_receiver, so listeners cannot tell the two text
     * streams apart.
     */
    private static void printf_stderr_receiver(final String text){
        synchronized (lockerTalkbacks) {
            for(OnProcessTalkCallback cb : talk_callacks) {
                cb.OnProcessTalk(text);
            }
        }
    }
    /**
     * Guards lazy initialisation and the run thread's release, so a release cannot interleave with
     * a wrapper's init check.
     */
    private static final Object lockerinitNative = new Object();
    /**
     * Guards talk_callacks and every listener dispatch.
     */
    private static final Object lockerTalkbacks = new Object();
    /**
     * The run thread notifies waiters on this monitor once OnClosed has been delivered.
     */
    private static final Object locker = new Object();
    /**
     * Serialises start's restart check, stop_fast and stop_safe's thread launch; it is reentrant,
     * so stop_fast called inside start does not deadlock.
     */
    private static final Object locker_functions_calls = new Object();
    /**
     * Monitor the run thread waits on after a force close; native_exit_code notifies it.
     */
    private static final Object exitcode_locker = new Object();
    /**
     * Exit state of the current run, reset by the run thread before open: exitcode starts as
     * unknown, exitcode_set tells whether a code was reported, and exitcode_msg holds its text.
     */
    private static volatile AtomicInteger exitcode = new AtomicInteger(RTLSDRAIS_Exception.JAVA_NATIVE_BR_EXIT_UNKNOWN);
    private static volatile AtomicBoolean exitcode_set = new AtomicBoolean(false);
    private static volatile AtomicReference<String> exitcode_msg = new AtomicReference<>();
    /**
     * The thread of the current run, from start until it has released the native library; null
     * when none is left.
     */
    private static volatile AtomicReference<Thread> run_thread = new AtomicReference<>();
    /**
     * exitcode_set is set before the notify, so the run thread sees it both when it checks after
     * open returns and when it wakes from its 1500 ms wait.
     */
    private static void native_exit_code(int code, final String msg){
        exitcode.set(code);
        exitcode_msg.set(msg);
        exitcode_set.set(true);
        synchronized (exitcode_locker){
            exitcode_locker.notifyAll();
        }
    }

    /**
     * Because exitcode_set is now true, the run thread skips the force close when open returns and
     * reports EXIT_OK unless native_exit_code overwrites it.
     */
    private static void native_success(){
        exitcode.set(RTLSDRAIS_Exception.EXIT_OK);
        exitcode_set.set(true);
        onOpenedTalkback();
        Logger.d("Device open");
    }

    private static  void native_ais_statistic(int fpc, int fac){
        synchronized (lockerTalkbacks) {
            for(OnProcessTalkCallback cb : talk_callacks) {
                cb.OnNewAisStatistic(fpc,fac);
            }
        }
    }

    private static  void native_soundlevel_statistic(int level0, int level1){
        synchronized (lockerTalkbacks) {
            for(OnProcessTalkCallback cb : talk_callacks) {
                cb.OnNewSoundLevelStatistic(level0,level1);
            }
        }
    }


    /**
     * Passes probability, index and PPM error to OnNewPPMStatistic in that order.
     */
    private static  void native_ais_ppm_statistic(final int p, final int n, final int ppm_error){
        synchronized (lockerTalkbacks) {
            for(OnProcessTalkCallback cb : talk_callacks) {
                cb.OnNewPPMStatistic(p,n,ppm_error);
            }
        }
    }


    /**
     * Returns before the device is open. The result comes only through OnOpened and OnClosed. If a
     * run is still active, it is fast-stopped first; after about 2.6 s still running gives error
     * 208. A run thread still opening or closing counts as active and gets up to 2.5 s more to
     * end; only its own OnClosed listeners may start again before it has ended.
     */
    public static synchronized void start(final ConfigDriver config) throws RTLSDRAIS_Exception{
        synchronized (locker_functions_calls){
            // A call from the run thread itself, such as a listener starting again from OnClosed,
            // does not count that thread as active; joining itself would wait the full timeout and
            // then still find itself alive.
            Thread active = run_thread.get() == Thread.currentThread() ? null : run_thread.get();
            if(native_isRunning() || active != null){
                Logger.i("RtlAisJava: start Driver but running so stop it");
                // Fast stop, poll until the native side stops, then give the old thread time to
                // deliver OnClosed and release the library.
                stop_fast();
                wait_forDriverStopped();
                if(active != null){
                    try{
                        active.join(MyGlobal.RTLAIS_STOP_WAIT_TIMEOUT);
                    }
                    catch (InterruptedException e){
                    }
                }
                // If either condition is left, the new run is refused rather than allowed to
                // overlap the old one.
                if(native_isRunning() || (active != null && active.isAlive())){
                    throw new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_NATIVE_CANT_RESTART);
                }
            }
        }

        Thread run = new Thread(){

            @Override
            public void run(){
                // Reset before open so a code left from the previous run cannot be taken for this
                // run's result.
                exitcode_set.set(false);
                exitcode.set(RTLSDRAIS_Exception.JAVA_NATIVE_BR_EXIT_UNKNOWN);
                exitcode_msg.set("");


                try{
                    Logger.i("RtlAisJava ->open");
                    // An exception from open is only logged; the thread still settles the exit
                    // code, so OnClosed is delivered in every case.
                    native_open(config.fd,config.usbfs_path,
                            config.left_freq_hz,
                            config.right_freq_hz,
                            config.sample_rate,
                            config.output_rate,
                            config.dev_index,
                            config.ppm,
                            config.bandwidth,
                            config.ais_port,
                            config.ais_host,
                            config.sec_for_decoder_stat,
                            config.edge,
                            config.add_sample_num,
                            config.dc_filter,
                            config.agc,
                            config.show_nmea,
                            config.show_levels,
                            config.show_waterfall,
                            config.gain_percent
                    );
                }
                catch(Exception e){
                    Logger.e("EXCEPTION open  ->" + e.getMessage());
                }
                 Logger.d("RtlAisJava-->open retunrns");
                // No code reported by the time open returned: force a close and wait up to 1500 ms
                // for native_exit_code to report one.
                if(!exitcode_set.get()){
                    Logger.d("RtlAisJava --> ForceClose");
                    native_forceclose();
                    try{
                        synchronized (exitcode_locker){
                            exitcode_locker.wait(1500);
                        }
                    }
                    catch (InterruptedException e){
                    }
                }
                // Still nothing after the wait: the run ends with JAVA_NATIVE_BR_CANT_CLOSE,
                // keeping whatever message is stored.
                if(!exitcode_set.get()){
                    exitcode.set(RTLSDRAIS_Exception.JAVA_NATIVE_BR_CANT_CLOSE);
                }
                int code_out = exitcode.get() ;
                String msg = exitcode_msg.get();
                // An exception object is built for every exit, success included, so listeners read
                // the code from it rather than testing it for null.
                RTLSDRAIS_Exception e = new RTLSDRAIS_Exception(code_out,msg);
                if(code_out == 0) Logger.i("RtlAisJava--> EXIT OK");
                else Logger.i("RtlAisJava--> ABNORMAL EXIT: " + code_out + " " + msg);
                onCloseTalkback(exitcode.get(), e);
                synchronized (locker){
                    locker.notifyAll();
                }
                Logger.i("RTL AIS JAVA Bye bybe thread");
                // Release comes after the callbacks, so the next native_* call initialises the
                // library again. A run that a listener started from OnClosed keeps the library.
                synchronized (lockerinitNative){
                    if(run_thread.compareAndSet(this, null)) native_release();
                }
            }
        };
        // Set before the thread starts, so a start call made right afterwards already sees this
        // run as active.
        run_thread.set(run);
        run.start();
    }

    /**
     * Polls native_isRunning every RTLAIS_STOP_INTERVALL ms until RTLAIS_STOP_WAIT_TIMEOUT ms have
     * been used; e.g. a 250 ms timeout with a 100 ms step sleeps at ms = 250, 150 and 50, three
     * times, 300 ms in all. An interrupt ends the loop early, and then only the final check
     * decides the result.
     */
    public static boolean wait_forDriverStopped(){
        Logger.i("#RtlAisJava -->wait_forDriverStopped");
        if(!native_isRunning()) {
            Logger.i("#RtlAisJava -->wait_forDriverStopped Exit 1");
            return true;
        }
        int step = MyGlobal.RTLAIS_STOP_INTERVALL;
        for(int ms = MyGlobal.RTLAIS_STOP_WAIT_TIMEOUT;ms > 0; ms -= step){
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Logger.e("wait_forDriverStopped", e);
                break;
            }
            if(!native_isRunning()) {
                Logger.i("#RtlAisJava -->wait_forDriverStopped Exit 2");
                return true;
            }
        }
        Logger.i("#RtlAisJava -->wait_forDriverStopped Exit 3");
        return !native_isRunning();
    }

    /**
     * Requests a fast native close and returns without waiting; wait_forDriverStopped tells when
     * the driver has stopped.
     */
    public static void stop_fast(){
        synchronized (locker_functions_calls){
            Logger.i("#RtlAisJava -->Stop Fast");
            native_close_fast();
        }
    }

    /**
     * Returns at once; the new thread does nothing if the driver is no longer running when it
     * starts, otherwise it fast-closes, waits and force-closes if the driver is still running.
     */
    public static void stop_safe(){
        synchronized (locker_functions_calls){
            Logger.i("RtlAisJava -->stop_safe()");
            new Thread(){
                public void run(){
                    if(!native_isRunning() ) return;

                    native_close_fast();

                    // wait up to 2.5 s, then force the close
                    if(! wait_forDriverStopped() ){
                        native_forceclose();
                    }
                }
            }.start();
        }
    }

    /**
     * Delivers the final code and exception to each listener on the calling thread; the run thread
     * calls it once the exit code is settled.
     */
    public static void onCloseTalkback(int exit_code, RTLSDRAIS_Exception e){
        synchronized (lockerTalkbacks) {
            for (OnProcessTalkCallback cb : talk_callacks) {
                cb.OnClosed(exit_code, e);
            }
        }
    }

    public static void onOpenedTalkback(){
        synchronized (lockerTalkbacks) {
            for (OnProcessTalkCallback cb : talk_callacks) {
                cb.OnOpened();
            }
        }
    }


    /**
     * Touched only under lockerTalkbacks; events reach listeners in the order they registered.
     */
    private static final ArrayList<OnProcessTalkCallback> talk_callacks = new ArrayList<>();

    /**
     * A listener already present by equals is not added again, so each one gets each event once.
     */
    public static void registerTalkCallback(OnProcessTalkCallback inter){
        synchronized (lockerTalkbacks) {
            if(!talk_callacks.contains(inter)) {
                talk_callacks.add(inter);
            }
        }
    }

    /**
     * Removes one matching listener; one that is not registered is ignored.
     */
    public static void unregisterTalkCallback(OnProcessTalkCallback inter){
        synchronized (lockerTalkbacks) {
            talk_callacks.remove(inter);
        }
    }
}
