/*
 * Stand-in for Fotoapparat's UpdateConfiguration (io.fotoapparat.configuration), not served: a
 * change of the running camera's settings; only the flash mode is used.
 */
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector

class UpdateConfiguration(val flashMode: FlashSelector? = null)
