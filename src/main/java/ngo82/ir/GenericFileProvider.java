/*
 * Inherits all FileProvider behavior unchanged, giving the app its own provider class.
 */
package ngo82.ir;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
