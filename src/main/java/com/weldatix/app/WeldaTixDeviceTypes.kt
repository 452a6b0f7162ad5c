/*
 * Lists the known controller models, each with a numeric id, a category ("BRIDGE", "CONTROLLER" or
 * "CAM"), an internal name and a user-facing label. Every id and every internalname is distinct.
 * Category and displayname repeat across models.
 */
package com.weldatix.app

enum class WeldaTixDeviceTypes(val id: Int, val internaltype:String, val internalname:String, val displayname:String) {
    /**
     * Fallback entry; its id of -1 lies below every real model's id.
     */
    unknown         (-1,"Unknown","UNKNOWN","Unknown WeldaTix Controller"),
    esp32bridge     (0,"BRIDGE","WeldaTix_Bridge_Controller","WeldaTix Bridge"),
    esp32naked      (1,"CONTROLLER","WeldaTix_Pc_Controller","WeldaTix LED Controller"),
    camwroover      (2,"CAM","WeldaTix_Cam_wr_Controller","WeldaTix Cam Controller"),
    /**
     * The camera variants share their category and label, so only id and internalname tell them
     * apart, e.g. 20 versus 21.
     */
    camttgocam      (20,"CAM","WeldaTix_Cam_tt_Controller","WeldaTix Cam Controller"),
    camttgocammic   (21,"CAM","WeldaTix_Cam_tm_Controller","WeldaTix Cam Controller"),
    camttgocamjournal(22,"CAM","WeldaTix_Cam_jr_Controller","WeldaTix Cam Controller"),
    camttgocamplus  (23,"CAM","WeldaTix_Cam_pl_Controller","WeldaTix Cam Controller"),
    camm5cam        (30,"CAM","WeldaTix_Cam_m5_Controller","WeldaTix Cam Controller"),
    camm5xcam       (31,"CAM","WeldaTix_Cam_5x_Controller","WeldaTix Cam Controller"),
    m5atomlite      (32,"CONTROLLER","WeldaTix_Pc_M5AL_Controller","WeldaTix LED Controller"),
    m5atommatrix    (33,"CONTROLLER","WeldaTix_Pc_M5AX_Controller","WeldaTix LED Controller"),
    camm5timerx     (34,"CAM","WeldaTix_Cam_5tx_Controller","WeldaTix Cam Controller"),
    ;
}
