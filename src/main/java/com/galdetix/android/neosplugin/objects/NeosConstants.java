/*
 * Collects string identifiers for settings covering camera connection, overlay scale and
 * translation, camera label and selection, networking, publishing, GPS and snapshot options, plus
 * a few default values. Several names are paired with a _DEFAULT or _VALUE constant holding a
 * fallback for that entry. Only the text of a key matters when it is compared, so two constants
 * with equal text are interchangeable, and a key's text may differ from its constant's name.
 * Changing any key text would stop it matching values written under the old text.
 */
package com.galdetix.android.neosplugin.objects;

public class NeosConstants {

    public static final String NEOS_CAMERA_PORT = "neos_camera_port";
    public static final String NEOS_CAMERA_URL = "neos_camera_url";

    public static final String VIDEO_PORT_1 = "video_port";

    public static final String FIRST_TIME_OVERLAY_CONFIGURE = "first_time_overlay_configure";
    public static final String NEOS_SCALE = "neos_scale";
    public static final String NEOS_TRANSLATION_Y = "neos_translation_y";
    public static final String NEOS_TRANSLATION_X = "neos_translation_x";
    public static final String NEOS_NATIVE_SCALE = "neos_native_scale";
    public static final String NEOS_NATIVE_TRANSLATION_X = "neos_native_translation_x";
    /**
     * The key text is spelled navtive, unlike the constant name; use the constant instead of
     * retyping the key, because the two spellings are different strings.
     */
    public static final String NEOS_NATIVE_TRANSLATION_Y = "neos_navtive_translation_y";
    public static final String LAST_KNOWN_SCALE = "last_known_scale";

    public static final String LAST_KNOWN_X_TRANSLATION = "last_known_x_translation";
    public static final String LAST_KNOWN_Y_TRANSLATION = "last_known_y_translation";

    public static final String LAST_KNOWN_NEOS_NATIVE_SCALE = "last_known_neos_native_scale";
    public static final String LAST_KNOWN_NEOS_NATIVE_TRANSLATION_X = "last_known_neos_native_translation_x";
    /**
     * Shares the navtive spelling of NEOS_NATIVE_TRANSLATION_Y, while both X counterparts use
     * native.
     */
    public static final String LAST_KNOWN_NEOS_NATIVE_TRANSLATION_Y = "last_known_neos_navtive_translation_y";

    public static final String CAMERA_ID = "camera_id";
    public static final String CAMERA_LABEL = "camera_label";

    /**
     * The key text starts with aero_ rather than echoing the constant name; the default that
     * follows is a boxed Boolean set to true.
     */
    public static final String ENABLE_VIDEO_OVERLAY_CONTROLS = "aero_video_overlay_controls";
    public static final Boolean ENABLE_VIDEO_OVERLAY_CONTROLS_DEFAULT = true;

    /**
     * The key text ends in camera_number even though the constant is named CAMERA_NAME.
     */
    public static final String CAMERA_NAME = "neos_selected_camera_number";

    public static final String BOARD_IP = "board_ip";
    public static final String CALLSIGN = "callsign";
    public static final String SENDER_ID = "sender_id";

    public static final String UNICAST = "unicast";
    public static final String MULTICAST = "multicast";

    public static final String UDP_INTERVAL = "udp_interval";
    public static final String TCP_INTERVAL = "tcp_interval";

    public static final String PUBLISH_ATAK = "publish_atak";
    public static final String ATAK_UDP_PORT = "atak_udp_port";
    public static final String ATAK_UDP_GROUP = "atak_udp_group";
    public static final String ATAK_TCP_PORT = "atak_tcp_port";

    public static final String PUBLISH_MCH = "publish_mch";
    public static final String MCH_UDP_PORT = "mch_udp_port";
    public static final String MCH_UDP_GROUP = "mch_udp_group";
    public static final String MCH_TCP_PORT = "mch_tcp_port";

    public static final String COT_MULTICAST_PORT = "cot_multicast_port";
    /**
     * The default port is held as a string, so numeric use needs parsing, for example
     * Integer.parseInt("6969") gives 6969.
     */
    public static final String COT_MULTICAST_PORT_DEFAULT = "6969";
    public static final String COT_MULTICAST_GROUP = "cot_multicast_group";
    public static final String COT_MULTICAST_GROUP_DEFAULT = "239.2.3.1";

    public static final String GATEWAY_INPUT_TOGGLED = "gateway_input_toggled";
    /**
     * Both _VALUE flags in this group are primitive true, unlike the boxed Boolean default used
     * for the overlay controls.
     */
    public static final boolean GATEWAY_INPUT_TOGGLED_VALUE = true;
    public static final String GATEWAY = "gateway";
    public static final String LOCATION_MODE = "location_mode";
    public static final String NETMASK_INPUT_MANUAL = "netmask_input_manual";
    public static final boolean NETMASK_INPUT_MANUAL_VALUE = true;
    /**
     * NEOS_NETMASK and NETMASK have identical text, as do AUTH_DHCP and NEOS_AUTH_DHCP below, so
     * either name of a pair addresses the same entry.
     */
    public static final String NEOS_NETMASK = "netmask";
    public static final String NETMASK = "netmask";
    public static final String RADIO_IP = "radio_ip";
    public static final String TIMEOUT = "timeout";
    public static final String AUTH_DHCP = "authoritative_dhcp";
    public static final String NEOS_AUTH_DHCP = "authoritative_dhcp";

    public static final String ROTATE_1 = "rotate_1";
    public static final String ROTATE_2 = "rotate_2";
    /**
     * RES_WIDTH and RES_HEIGHT differ in text from their _VALUE counterparts, so they are four
     * separate keys, not key-and-default pairs.
     */
    public static final String RES_WIDTH = "res_width";
    public static final String RES_HEIGHT = "res_height";
    public static final String RES_WIDTH_VALUE = "res_width_value";
    public static final String RES_HEIGHT_VALUE = "res_height_value";
    public static final String STREAM_QUALITY = "stream_quality";
    public static final String STREAM_FRAMERATE = "stream_framerate";

    public static final String INPUT_CONNECT_STRING = "input_connect_string";
    public static final String BOARD_LATITUDE = "board_latitude";
    public static final String BOARD_LONGITUDE = "board_longitude";


    public static final String NEOS_RETICLE_FILE = "neos_reticle_file";
    /**
     * This key text is camelCase, unlike the lowercase snake_case of the other keys here.
     */
    public static final String LAST_IP_ADDRESS = "lastIpAddress";
    /**
     * The default reticle is a file name that contains a space.
     */
    public static final String NEOS_RETICLE_FILE_DEFAULT = "No Reticle.png";
    public static final String NEOS_SELECTED_COLOR = "neos_selected_color";

    public static final String NETWORK_PUBLISH = "network_publish";
    public static final String PLAYBACK_SPEED = "playback_speed";
    public static final String GPS_UPDATE_RATE = "gps_update_rate";
    public static final String GPS_POLL_INTERVAL = "gps_poll_interval";

    public static final String SNAP_SHOT_FORMAT = "snap_shot_format";
    public static final String SNAP_SHOT_COMPRESSION_AMOUNT = "snap_shot_compression_amount";




}
