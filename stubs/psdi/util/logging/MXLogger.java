/* Stand-in for the host platform: a logger over java.util.logging. */
package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps error, info and debug onto the java.util.logging levels SEVERE, INFO and FINE of the named
 * logger.
 */
public class MXLogger
{
  private final Logger logger;

  MXLogger(String name)
  {
    logger = Logger.getLogger(name);
  }

  public boolean isErrorEnabled()
  {
    return logger.isLoggable(Level.SEVERE);
  }

  public boolean isInfoEnabled()
  {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isDebugEnabled()
  {
    return logger.isLoggable(Level.FINE);
  }

  public void error(Object message)
  {
    error(message, message instanceof Throwable ? (Throwable) message : null);
  }

  public void error(Object message, Throwable t)
  {
    logger.log(Level.SEVERE, String.valueOf(message), t);
  }

  public void info(Object message)
  {
    logger.info(String.valueOf(message));
  }

  public void debug(Object message)
  {
    logger.fine(String.valueOf(message));
  }
}
