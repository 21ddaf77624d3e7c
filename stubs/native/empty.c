/* Stand-in for the native engine's helper libraries (renderer, toolbox, core, tessellator): empty; every
   native the plug-in calls lives in libcom_esri_prt_clients_ce.so (engine.c). */
typedef int empty_unit;
