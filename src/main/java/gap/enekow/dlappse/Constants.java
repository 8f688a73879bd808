/*
 * Integer codes in three groups: commands, Handler message codes and status codes. Values repeat
 * across groups, so a code only has meaning within its own group.
 */
package gap.enekow.dlappse;

// Mezuen kodeak
public interface Constants {

        // Aginduak
        int GO_LEFT = 1;
        int GO_RIGHT = 2;
        int TAKE_A_SHOT = 3;
        int START_STOP_TIMELAPSE = 4;
        int SEND_CONFIG = 5;
        int STOP = 0;

        // Handler mezuen kodeak
        int MESSAGE_READ = 2;
        int ENABLE_BT = 3;
        /**
         * Sent when the link drops, and also when the socket cannot be created or connected.
         */
        int CONNECTION_LOST = 1;
        int SUCCESS_CONNECT = 0;

        // Egoera kodeak
        int STATUS_NOT_READY = 0;
        int STATUS_READY = 1;
        int STATUS_GOING_LEFT = 2;
        int STATUS_GOING_RIGHT = 3;
        int STATUS_TIMELAPSE_IN_PROGRESS = 4;
    }
