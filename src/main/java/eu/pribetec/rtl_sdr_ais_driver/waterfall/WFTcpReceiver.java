/*
 * Receives raw I/Q bytes from a TCP server on a background thread and hands them to a consumer in
 * fixed-size buffers, then converts those bytes into float samples. start() fills a pool of 20
 * empty buffers and launches ReceiverThread. The thread takes a buffer from the pool, reads the
 * socket until the buffer is full, and offers it on the shared queue. The consumer takes buffers
 * from getSharedQueue(), converts them with fillPacketIntoSamplePacket and gives them back through
 * notifyBufferCanBeReused. stop() interrupts the thread, waits for it and empties both queues.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WFTcpReceiver {
    
    /**
     * Each buffer holds 262144 bytes, which is 131072 I/Q samples at two bytes per sample.
     */
    public final   int  PACKET_SIZE = 262144;
    /**
     * Capacity of both the shared queue and the buffer pool.
     */
    private static final   int  QUEUE_TCP_SIZE = 20 ;
    
    // shared packet queue /////////////////////////////////////////////////////////////////////////
    private ArrayBlockingQueue<byte[]> sharedQueueTCP = new ArrayBlockingQueue<byte[]>( QUEUE_TCP_SIZE );
    /**
     * Pool of empty buffers for the receiver thread to fill; start() refills it and
     * notifyBufferCanBeReused returns buffers to it.
     */
    private ArrayBlockingQueue<byte[]> queueTCPAvalibaleBuffer = new ArrayBlockingQueue<byte[]>(QUEUE_TCP_SIZE);
    
    // receiver thread /////////////////////////////////////////////////////////////////////////////
    private ReceiverThread receiverThread = null;
    private float[] lookupTable = null;
    private long frequency;
    private int sampleRate;
    
    /**
     * Full buffers must come back through notifyBufferCanBeReused, or the pool runs dry and the
     * thread keeps dropping its connection.
     */
    public ArrayBlockingQueue<byte[]> getSharedQueue() {
        
        return sharedQueueTCP;
    }
    
    /**
     * offer never blocks, so a buffer returned while the pool already holds 20 is discarded; null
     * buffers are ignored.
     */
    public void notifyBufferCanBeReused(byte[] buffer){
        if (queueTCPAvalibaleBuffer != null && buffer != null) {
            queueTCPAvalibaleBuffer.offer(buffer);
        }
    }
    
    /**
     * Frequency and sample rate are only used to stamp converted SamplePackets; the lookup table
     * is built here so conversion works before start().
     */
    public WFTcpReceiver(long frequency, int sampleRate) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        generateLookupTable();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Generate float lookup table for byte values
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void generateLookupTable() {
        lookupTable = new float[256];
        for (int i = 0; i < 256; i++) {
            // Centers each unsigned byte near 127.4 and scales by 128: byte 0 gives -0.9953125,
            // 255 gives 0.996875 and 127 gives -0.003125.
            lookupTable[i] = (i - 127.4f) / 128.0f;
        }
    }
    
    public void start() {
        Logger.i( "WFTcpReceiver Start" );
        // A running thread is stopped first so that two threads never read into the same pool.
        if( receiverThread != null && receiverThread.isAlive() ) {
            Logger.i("WFTcpReceiver : start() --> stop it");
            stop();
        }
        
        try {
            // clear the queue
            sharedQueueTCP.clear();
            
            // The pool is rebuilt with fresh buffers; older buffers the consumer still holds are
            // discarded when returned, because the pool is already full.
            queueTCPAvalibaleBuffer.clear();
            for (int i = 0; i < QUEUE_TCP_SIZE; i++) {
                queueTCPAvalibaleBuffer.offer(new byte[PACKET_SIZE]);
            }
            
            // start the new thread
            receiverThread = new ReceiverThread();
            receiverThread.setName("WFTcpReceiver Thread");
            receiverThread.start();
            
        } catch( IllegalThreadStateException ex ) {
            // Thread.start throws this only for a thread that was already started; a new thread is
            // created on each call.
            Logger.e("WFTcpReceiver start Exception",  ex );
        }
    }
    
    public void stop() {
        Logger.i( "WFTcpReceiver stop" );
        if( receiverThread != null ) {
            // The overridden interrupt sets stopRequested and closes the socket, so a blocked read
            // ends at once.
            receiverThread.interrupt();
            try {
                // If the thread has not ended within 2000 ms, stop carries on and clears the
                // queues while the thread may still run.
                receiverThread.join( 2000 );
            } catch (InterruptedException e) {
                Logger.e( "EXCEPTION WFTcpReceiver stop()", e);
            }
        }
        receiverThread = null;
        
        sharedQueueTCP.clear();
        queueTCPAvalibaleBuffer.clear();
        Logger.i("WFTcpReceiver is stoped");
        
    }
    
    public boolean isRunning() {
        if( receiverThread == null )
            return false;
        
        // The overridden interrupt also calls super.interrupt, so this flag turns true as soon as
        // stop is requested.
        return receiverThread.isAlive() && !receiverThread.isInterrupted();
    }
    
    private class ReceiverThread extends Thread {
        private boolean stopRequested;
        private Socket socket = null;
        private final String ipAddress;
        private final int port;
        private InputStream inputStream = null;
        byte[] buffer = null;
        
        // constructor
        public ReceiverThread() {
            super();
            stopRequested = false;
            socket = null;
            
            // The endpoint is fixed to the loopback address on port 10150.
            ipAddress = "127.0.0.1";
            port = 10150;
        }
        
        // interrupt handling
        @Override
        public void interrupt() {
            Logger.i("WFTcpReceiver ReceiverThread interrupt");
            stopRequested = true;
            if( socket != null ) {
                try {
                    socket.close(); // socket must be closed for interruption
                } catch (IOException e) {
                    Logger.e("",  e);
                }
            }
            super.interrupt();
        }
        // connect to specified device
        public boolean connect( int timeoutMillis ) {
            Logger.d( "WFTcpReceiver ReceiverThread connect"  );
            if( socket != null ) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.e("",  e);
                }
                socket = null;
            }
            
            try {
                long endTime = System.currentTimeMillis() + timeoutMillis;
                while( !stopRequested && socket == null && System.currentTimeMillis() < endTime ) {
                    try {
                        socket = new Socket(ipAddress, port);
                    } catch (IOException e) {
                        // ignored
                    }
                    // The sleep also runs after a successful connect; an interrupt during it is
                    // caught below and makes connect return false.
                    sleep( 100 );
                }
                if( socket == null ) {
                    if( stopRequested )
                        Logger.i(   "WFTcpReceiver ReceiverThread: (connect) stopped while connecting." );
                    else
                        Logger.e(  "WFTcpReceiver ReceiverThread: (connect) hit timeout" );
                    return false;
                }
                // set nodelay and timeout
                socket.setTcpNoDelay(true);
                // A read that waits 1000 ms without data throws an IOException, which run() treats
                // as a lost connection and reconnects.
                socket.setSoTimeout(1000);
                inputStream = socket.getInputStream();
                
                Logger.d( "WFTcpReceiver ReceiverThread: connect  End of Function TRUE"  );
                return true;
            } catch ( UnknownHostException ex ) {
                Logger.e(  "WFTcpReceiver ReceiverThread: (connect) Unknown host: " + ipAddress );
            } catch ( IOException ex ) {
                Logger.e(  "WFTcpReceiver ReceiverThread: (connect) Error while connecting to rtlsdr://" + ipAddress + ":" + port + " : ", ex);
            } catch( InterruptedException ex ) {
                Logger.e(  "WFTcpReceiver ReceiverThread: (connect) Interrupted." );
            }
            
            Logger.d( "WFTcpReceiver ReceiverThread: connect  End of Function FALSE"  );
            return false;
        }
        
        // thread loop
        @Override
        public void run() {
            // Offset in the current buffer where the next read lands.
            int readbytesSum = 0;
            
            buffer = null;
            boolean connected = false;
            Logger.i("WFTcpReceiver ReceiverThread started (Thread: " + getName() + ")");
            long startTime = System.currentTimeMillis();
            int errorCount = 0;
            
            try {
                
                while (isInterrupted() == false && stopRequested == false) {
                    
                    if (!connected) {
                        // The offset is reset on reconnect, so a partly filled buffer is kept but
                        // filled again from its start.
                        readbytesSum = 0;
                        if (connect(2000))
                            connected = true;
                    }
                    
                    if (connected) {
                        
                        try {
                            
                            if (buffer == null ) {
                                // Waits up to 1 s for a free buffer; null means the consumer has
                                // not returned any.
                                buffer = queueTCPAvalibaleBuffer.poll(1000, TimeUnit.MILLISECONDS);
                                readbytesSum = 0;
                            }
                            
                            if (buffer != null) {
                                
                                int readBytes = 0;
                                try {
                                    // Reads only into the space left; after 100000 bytes, at most
                                    // 162144 more are requested.
                                    readBytes = inputStream.read(buffer, readbytesSum, buffer.length - readbytesSum);
                                } catch (IOException ex) {
                                    Logger.e( "WFTcpReceiver ReceiverThread: Error while reading from socket: "  + ex.getMessage() );
                                    connected = false;
                                    // Returns to the top of the loop, where connect is tried
                                    // again.
                                    continue;
                                }
                                
                                if( readBytes > 0 ) {
                                    readbytesSum += readBytes;
                                    // Only buffers filled to all 262144 bytes are published.
                                    if (readbytesSum == buffer.length) {
                                        
                                        // errorCount counts hand-offs in a row that failed; a
                                        // failed buffer is not put back in the pool, and one
                                        // success resets the count.
                                        if (sharedQueueTCP != null && sharedQueueTCP.offer(buffer)) {
                                            errorCount = 0;
                                        } else {
                                            errorCount++;
                                        }
                                        
                                        
                                        readbytesSum = 0;
                                        buffer = null;
                                    }
                                    
                                    // More than 50 failed hand-offs in a row end the thread.
                                    if (errorCount > 50) {
                                        Logger.e("WFTcpReceiver ReceiverThread:: too much sharedQueueTCP errors TCP: abort ");
                                        interrupt();
                                    }
                                } else {
                                    // read returns -1 when the server closes the stream; the next
                                    // loop pass reconnects.
                                    Logger.e(  "WFTcpReceiver ReceiverThread: Couldn't read data from input stream. stop." );
                                    connected = false;
                                }
                                
                            } else {
                                Logger.e( "WFTcpReceiver ReceiverThread  Couldn't get buffer from queueTCPAvalibaleBuffer"  );
                                // With no free buffer, the connection is dropped and built again.
                                connected = false;
                            }
                            
                        } catch (InterruptedException ex) {
                            Logger.e( "WFTcpReceiver ReceiverThread: Interrupted while waiting: " + ex.getMessage());
                            interrupt();
                        }
                        
                    }
                    
                    
                }
            } catch (NullPointerException ex) { 
                Logger.e( "WFTcpReceiver ReceiverThread: Nullpointer! (Probably inputStream): " + ex.getStackTrace());
                interrupt();
            } catch (Exception ex) { 
                Logger.e( "WFTcpReceiver ReceiverThread: Exception: " , ex );
                interrupt();
            }
            // Runs on every exit from the loop, whether by stop or by exception.
            if( socket != null && !socket.isClosed() ) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socket = null;
            inputStream=null;
            
            Logger.i(  "WFTcpReceiver ReceiverThread END" );
            
        }
    }
    
    /**
     * Converts a raw TCP packet of interleaved I/Q bytes into samples of the given packet
     *
     * @param  packet       raw bytes, 2 by 2 (real, imaginary)
     * @param  blankPacket  sample packet to fill
     * @return number of samples added
     */
    public int fillPacketIntoSamplePacket( byte[] packet , SamplePacket blankPacket) {

        //  we need to packet content into the packet ...
        int bytesRead = 0 ;
        
        // Capacity caps how many samples are written, counted from the packet's current size.
        int maxSamples =  blankPacket.capacity();
        int currentSize = blankPacket.size();
        
        // byte are 2 by 2 i : real , im : imaginary
        float[] samplesReal = blankPacket.re();
        float[] samplesIm = blankPacket.im() ;
        
        // read 2 bytes until packed is fulled
        for (int i = 0 ; i < packet.length ; i+=2 ) {
            int rr = packet[i] & 0xFF ;
            int ri = packet[i+1] & 0xFF ;
            samplesReal[currentSize+bytesRead] = lookupTable[rr];
            samplesIm[currentSize+bytesRead] =  lookupTable[ri];
            bytesRead++;
            
            // Conversion stops when the sample packet is full and leaves the rest of the bytes
            // unconverted; with capacity 1000 and size 900, 100 samples from 200 bytes are
            // written.
            if (currentSize+bytesRead >= maxSamples) {
                // blank  buffer  is full , we stop here ...
                break;
            }
        }
        
        // The size grows by the samples written, while sample rate and frequency are overwritten
        // with this receiver's values.
        blankPacket.setSize(blankPacket.size() + bytesRead);
        blankPacket.setSampleRate(sampleRate);
        blankPacket.setFrequency(frequency);
        
        return bytesRead ;
    }

}
