/*
 * Signals that a list operation finished; a null error means it succeeded.
 */
package nl.ralmevio.android.deviceprofiler.event;

public class ListEvent
{
   public final Throwable error;

   public ListEvent(Throwable error)
   {
      this.error = error;
   }

   public ListEvent()
   {
      this.error = null;
   }
}
