package com.renlalin.fcl.sc

/** Fallo que se le muestra al jugador: un título corto y el texto de qué hacer. */
class ScError(val titulo: String, val texto: String) : Exception("$titulo: $texto")
