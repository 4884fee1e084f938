package nl.ralmevio.android.deviceprofiler;

import org.junit.rules.ExternalResource;

import profileserver.ProfileServer;

/** Runs the profile server stand-in for each test, with the app's setting pointed at it. */
public class ServerRule extends ExternalResource
{
   public ProfileServer server;

   @Override
   protected void before() throws Exception
   {
      server = Host.startServer();
   }

   @Override
   protected void after()
   {
      // ExternalResource runs this after every test, even a failing one, so no server outlives its
      // test.
      server.stop();
   }
}
