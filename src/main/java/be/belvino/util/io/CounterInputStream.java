package be.belvino.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inputstream qui compte le nombre de bytes consommés depuis la
 * création de la classe. 
 */
public final class CounterInputStream extends InputStream
{
   /**
    * Objet d'enveloppe.
    */
   private final InputStream stream;

   /**
    * Compteur statique.
    */
   private static final AtomicInteger counter = new AtomicInteger();

   /**
    * Enveloppe un inputstream.
    */
   public CounterInputStream(InputStream stream)
   {
      this.stream = stream;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close() throws IOException
   {
      stream.close();
   }

   /**
    * Obtient le nombre de bytes consommés.
    */
   public static int getCount()
   {
      return counter.get();
   }

   /**
    * Réinitialise le nombre de bytes consommés.
    */
   public static void resetCount()
   {
      counter.set(0);
   }

   /**
    * Ajoute au nombre de bytes consommés.
    */
   public static void addCount(int value)
   {
      counter.addAndGet(value);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int read() throws IOException
   {
      // End of stream (-1) is not counted.
      int data = stream.read();
      if (data != -1) addCount(1);
      return data;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException
   {
      int data = stream.read(buffer, offset, length);
      // Only positive results count; -1 and 0 leave the counter unchanged.
      if (data > 0) addCount(data);
      return data;
   }
}
