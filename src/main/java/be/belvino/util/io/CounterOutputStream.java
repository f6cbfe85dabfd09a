package be.belvino.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Outputstream compte le nombre de bytes consommés depuis la
 * création de la classe.
 */
public final class CounterOutputStream extends OutputStream
{
   /**
    * Objet d'enveloppe.
    */
   private final OutputStream stream;

   /**
    * Compteur statique.
    */
   private static final AtomicInteger counter = new AtomicInteger();

   /**
    * Enveloppe un outputstream.
    */
   public CounterOutputStream(OutputStream stream)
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
    * {@inheritDoc}
    */
   @Override
   public void flush() throws IOException
   {
      stream.flush();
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
   public void write(int data) throws IOException
   {
      stream.write(data);
      // Counted only after the write returns, so a failed write adds nothing.
      addCount(1);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void write(byte[] buffer, int offset, int length) throws IOException
   {
      stream.write(buffer, offset, length);
      // The whole length is counted once the underlying write returns without error.
      addCount(length);
   }
}
