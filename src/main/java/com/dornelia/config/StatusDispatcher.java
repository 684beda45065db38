package com.dornelia.config;

import java.util.Enumeration;

import unnamed.UserEntry;
import unnamed.PriceParser;
import unnamed.ModemController;
import unnamed.SmsMessage;
import unnamed.BaseParser;
import unnamed.SlaveThread;
import unnamed.HexFormat;
import unnamed.IoElement;
import unnamed.DelayedBinaryOutput;
import unnamed.Utils;

/**
 * Worker thread that takes incoming SMS requests from the modem input queue, answers the sender
 * and sends the same reply to every enabled subscriber.
 */
public final class StatusDispatcher
        extends Thread {
    
    private static StatusDispatcher instance = null;


    private boolean running = false;



    /**
     * Array of battery voltage levels in volts
     */
    private final static float[] volts = new float[]{
        2.50f, 3.00f, 3.32f, 3.54f, 3.68f, 3.80f, 3.88f, 3.98f, 4.02f, 4.06f, 4.08f, 4.19f
    };



    /**
     * Array of %capacity
     */
    private final static float[] percent = new float[]{
        0.0f, .5f, 2.1f, 5.4f, 8.7f, 22.0f, 58.4f, 73.4f, 76.7f, 81.7f, 85.0f, 100.0f
    };





    /**
     * Returns single instance of this class.
     *
     * @return instance of StatusDispatcher class.
     */
    public static StatusDispatcher getInstance(){
        if (instance == null){
            instance = new StatusDispatcher();
        }
        return instance;
    }



    private static void log(String message, int priority) {
        // Only messages with priority 4 or lower are logged; higher numbers are dropped.
        if (4 >= priority) {
            Utils.log("@MessageProcessing", message);
        }
    }



    /**
     * The thread can be started only once, so calling this a second time makes Thread.start()
     * throw.
     */
    public final void startWorker(){

        running = true;

        // start the thread
        start();
    }



    public final void stopWorker(){
        running = false;
        // The interrupt wakes the thread if it is blocked in take(), so the loop can see running
        // == false and exit.
        interrupt();
    }



    public final void run(){


        SmsMessage inputMessage;
        BaseParser parser;

        // The loop ends only after stopWorker() clears the flag. Any other exception is logged,
        // and the next message is then processed.
        while (running){
            try {
                inputMessage = (SmsMessage)ModemController.getInstance().inputQueue.take();

                // parse the incoming request
                parser = Utils.createParser(inputMessage.text, inputMessage.address);

                // Invalid requests get no reply and trigger no broadcast.
                if (parser.isValid()) {

                    String reply;
                    SmsMessage outputMessage;

                    // make reply
                    reply = parser.getText();

                    // --- reply to the originator of the request

                    // build outgoing message
                    outputMessage = new SmsMessage();
                    outputMessage.text = reply;
                    outputMessage.address = inputMessage.address;
                    // Type 7 is used when the parser reports no reply (NOBACK), and 0
                    // otherwise. The broadcast below uses the same rule.
                    outputMessage.messageType = parser.isNoBack() ? 7 : 0;

                    // send the message direct to destination address.
                    ModemController.getInstance().enqueueSms(outputMessage);








                    // --- broadcast notification to subscribed numbers

                    if (!parser.isNoMaster()) {
                        // make Master user from this address
                        DeviceConfig.initMasterUser(inputMessage.address);
                    }



                    // process subscribed addresses
                    Enumeration subs = DeviceConfig.users.elements();
                    // If the sender is also an enabled subscriber, it gets the reply twice: once
                    // directly and once here.
                    while (subs.hasMoreElements()) {
                        UserEntry sub;

                        sub = (UserEntry)subs.nextElement();

                        if (sub.isEnabled()) {

                            // build outgoing message
                            outputMessage = new SmsMessage();
                            outputMessage.address = sub.phoneNumber;
                            outputMessage.text = reply;
                            outputMessage.messageType = parser.isNoBack() ? 7 : 0;

                            // send the message direct to destination address.
                            ModemController.getInstance().enqueueSms(outputMessage);
                        }
                    }
                }
            }
            catch (InterruptedException e){
            }
            catch (Exception e){log("[EXCEPTION] - " + e.getMessage(), 2); e.printStackTrace();}
        }

        log("Thread finished.", 0);
    }







    /**
     * Checks whether the message text and address form a valid request.
     *
     * @param message message to check
     * @return true if the request is valid
     */
    public static boolean isDelivered(SmsMessage message){
        BaseParser parser;

        parser = Utils.createParser(message.text, message.address);

        // Only isValid() decides the result. The request is parsed but no reply is built or sent.
        if (parser.isValid()){

            return true;

        }
        else {

            return false;

        }
    }






    public static String getStatus(){

        return buildStatusReport();
    }





    /**
     * Builds the multi-line status text. It lists every element except A0 and I0, then the I0 and
     * battery part, then credit and signal. Each part ends with '\n'.
     */
    public static String buildStatusReport() {

        StringBuffer status;
        status = new StringBuffer(160);

        IoElement a0 = null;
        DelayedBinaryOutput i0 = null;

        IoElement e;

        Enumeration list;
        ChannelBinding cb;

        list = ElementManager.getInstance().elements.elements();
        while (list.hasMoreElements()) {

            cb = (ChannelBinding)list.nextElement();

            e = cb.handler;

            // A0 and I0 are kept aside rather than listed. Whether they are reported depends on
            // their disabled state and the device type below.
            if (e.getName().equals("A0")) {

                a0 = e;

                continue;
            }


            else if (e.getName().equals("I0")) {

                i0 = (DelayedBinaryOutput)e;

                continue;
            }


            else {

                // get report text
                StringBuffer element;
                element = e.getParamBuffer();

                // Elements with empty report text are left out, so no blank lines appear.
                if (element.length() > 0) {
                    status.append(element).append('\n');
                }
            }
        }




        // Extended devices put I0 on its own line, and only when it is not disabled. The battery
        // always follows on its own line as "bat=NN% (V.VVVV)".
        if (DeviceConfig.isExtendedDevice()){

            // add I0 element if it is not disabled
            if (i0 != null){
                if (!i0.isDisabled()){
                    StringBuffer element;
                    element = i0.getParamBuffer();

                    if (element.length() > 0) {
                        status.append(element).append('\n');
                    }
                }
            }


            // add battery indicator '%'
            float v;
            float w;

            w = SlaveThread.create().getLoad();
            v = StatusDispatcher.voltageToPercent(w);
            // The cast truncates the percentage, so 10.92 prints as 10.
            status.append("bat=").append((int)v).append('%');

            // add battery indicator 'Volts'
            status.append(" (").append(HexFormat.formatFloat(w, 3)).append("V)\n");
        }
        else {

            // add I0 element if it is not disabled
            if (i0 != null){
                // On other devices I0, when not disabled, shares one line with either A0 in
                // parentheses or the battery voltage, depending on isBatteryFirst(). If I0 is
                // disabled or its text is empty, no battery figure appears at all.
                if (!i0.isDisabled()){
                    StringBuffer element;
                    element = i0.getParamBuffer();

                    if (element.length() > 0) {
                        status.append(element);

                        if (i0.isBatteryFirst()){
                            if (a0 != null){
                                // A0 is added only when it exists and is not disabled. Otherwise the
                                // I0 line stands alone.
                                if (!a0.isDisabled()){
                                    // add A0 if not disabled
                                    status.append(' ').append('(');
                                    status.append(a0.getParamBuffer()).append(')');
                                }
                            }
                        }
                        else {
                            // add battery load
                            status.append(" (bat=");
                            float w;
                            w = SlaveThread.create().getLoad();
                            status.append(HexFormat.formatFloat(w, 3)).append("V)");
                        }

                        status.append('\n');
                    }
                }
            }
        }


        // add credit status
        if (PriceParser.getInstance().isValid()){
            status.append("kredit=");

            status.append(PriceParser.getInstance().formatPrice(true));

            status.append("\n");
        }


        // add signal strength
        if (ModemController.getInstance().signalStrength >= 0){
            status.append("sig=");
            status.append(ModemController.getInstance().signalStrength).append('%');
            status.append("\n");
        }
        else {
            status.append("sig=ERROR").append("\n");
        }


        return status.toString();
    }














    /**
     * Returns battery capacity based on voltage.
     *
     * @param v battery voltage.
     * @return capacity in range 0..100%
     */
    public static float voltageToPercent(float v){
        // Linear interpolation between neighbouring points of the volts/percent tables. Both
        // arrays must have the same length, and volts must rise strictly, or the division below
        // fails.
        int m;
        int n;

        n = StatusDispatcher.volts.length;
        m = n - 1;

        // Below 2.50 V the result is 0, and above 4.19 V it is 100. The two end values themselves
        // go through the interpolation and give exactly 0 and 100.
        if (v < StatusDispatcher.volts[0]) {
            return 0;
        }
        if (v > StatusDispatcher.volts[m]) {
            return 100;
        }
        // m becomes the first table index whose voltage is at least v. Example: v = 3.70 gives m =
        // 5, the segment 3.68..3.80 V.
        for (int i = 1; i < n; i++) {
            if (v <= StatusDispatcher.volts[i]) {
                m=i;
                break;
            }
        }

        float p;

        // v <- <StatusDispatcher.volts[m-1], StatusDispatcher.volts[m]>
        p = StatusDispatcher.percent[m-1] + (v - StatusDispatcher.volts[m-1]) * (StatusDispatcher.percent[m] - StatusDispatcher.percent[m-1]) / (StatusDispatcher.volts[m] - StatusDispatcher.volts[m-1]);

        return p;
    }

}
