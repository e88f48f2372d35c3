/*
 * Answers every GET and POST the same way: it picks one entry at random from a fixed array of
 * quote strings and writes a small XML document holding that quote and the request's clientkey
 * parameter. doGet simply hands off to doPost. One Random instance, made in the constructor, is
 * shared by all requests this servlet instance serves. The clientkey value goes through escapeXml
 * before it is written, so special characters in it cannot change the XML structure.
 */
package http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Servlet that returns a randomly chosen quote as XML
 */
public class QuoteServlet extends HttpServlet 
{
	/**
	 * HttpServlet is Serializable, so a fixed version id keeps serialized forms of this class
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
    /* Constructor */
    public QuoteServlet() 
    {
        // The no-argument superclass constructor runs first, so the servlet is set up before the
        // random source is created.
        super();
        // Created once per servlet instance and reused by every request, so successive calls move
        // one generator forward instead of reseeding each time.
        this.random = new Random();
    }
    
	/* 
	 * This method responds to HTTP POST command
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
	{      
		// Get the information posted from the html form
		String quoteP = "";  // the selected quote		
		// getParameter returns null when the request has no clientkey. escapeXml passes that null
		// through, and string concatenation then writes the text "null" into the element.
		String clientkey = request.getParameter("clientkey") ; // get the client's key
		
		// random number range
		int index = 1 ;
		// N comes from the array length, so adding or removing proverbs needs no other change. The
		// array must stay non-empty, because nextInt(0) throws IllegalArgumentException. The
		// starting value 1 of index is always overwritten by the next step.
		int N = this.myProverbs.length;
		
		// pick a random number 
		index = this.random.nextInt(N);
		
		// nextInt(N) returns 0 to N-1, so this lookup stays in range. For example, a draw of 5
		// selects the sixth proverb.
		quoteP = myProverbs[index]; // select the quote
		
		// Return the result to the client		
		response.setContentType("text/xml");
		// Both headers are set before getWriter is called, so the writer uses this content type.
		// no-cache asks clients and proxies not to reuse an earlier answer, so each request gets a
		// freshly drawn quote.
		response.setHeader("Cache-Control", "no-cache");
			
		// Write my response containing the result		
		PrintWriter out = response.getWriter(); 		
		// A single root element wraps the two children, which a client reads as quote and
		// clientkey.
		out.println("<stuff>");
		// The chosen proverb is concatenated directly between the quote tags.
		out.println("<quote>" + quoteP + "</quote>");	
		// Escaping turns characters such as & or < in the client-supplied key into entities, so
		// they cannot close or open tags. For example, "a<b" is written as "a&lt;b".
		out.println("<clientkey>" + escapeXml(clientkey) + "</clientkey>");
		// The writer is not closed here; the output is finished when the container completes the
		// response after this method returns.
		out.println("</stuff>");
	}
  
  
	/*
	 * This method responds to HTTP GET command
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
	{
		// just do a POST
		doPost(request,response);

	}

	/*
	 * Escapes XML special characters; null is returned unchanged
	 */
	private static String escapeXml(String value)
	{
		// This check prevents a NullPointerException from the replace chain below when the
		// parameter was absent.
		if (value == null)
		{
			// Returning null rather than an empty string means the caller's concatenation writes
			// "null".
			return null;
		}
		// Ampersand must be replaced first, otherwise the entities added by the later replacements
		// would be escaped again; for example "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}
	
	//////////////////////////
    // instance variables
    Random random;
     
	/**
	 * This instance field is the pool the random index draws from; every entry is eligible with
	 * equal probability. Entries are plain text and are written into the XML without escaping, so
	 * an entry containing & or < would produce XML that does not parse.
	 */
	String [] myProverbs = {		
		"I am prepared for the worst, but hope for the best. (Benjamin Disraeli)",
		"Lost time is never found again. (Ben Franklin)",
		"History is a pack of lies about events that never happened told by people who weren't there. (George Santayana)",
		"Tact is the ability to describe others as they see themselves. (Abe Lincoln)",
		"Always remember, a cat looks down on man, a dog looks up to man, but a pig will look man right in the eye and see his equal. (Winston Churchill)",
		"What's left at the bottom of the bag when it reaches you. (Definition of microchips)",
		"People who know a great deal about very little and who go along knowing more and more about less and less, until finally they know practically everything about nothing.  (Definition of experts)",
		"Jazz is not dead, it just smells funny. (Frank Zappa)",
		"Soap and education are not as sudden as a massacre, but they are more deadly in the long run. (Mark Twain)",
		"Never look at the trombones. You'll only encourage them. (Robert Strauss on conducting an orchestra)",
		"Bad spellers of the world, untie!", 
		"Theres a sucker born every minute. (P. T. Barnum)",
		"You can fool some of the people all of the time, and all of the people some of the time, but you cannot fool all of the people all of the time. (Abe Lincoln)",
		"Give me six hours to chop down a tree, and I will spend the first four sharpening the axe. (Abe Lincoln)",
		"What kills a skunk is the publicity it gives itself. (Abe Lincoln)",
		"People are just as happy as they make up their minds to be. (Abe Lincoln)",
		"I don't like that man. I must get to know him better. (Abe Lincoln)",
		"It's better to be silent and be thought a fool, than to speak and remove all doubt. (Abe Lincoln)",
		"Your theory is crazy, but it's not crazy enough to be true. (Niels Bohr)",
		"Only two things are infinite, the universe and human stupidity, and I'm not sure about the former. (A. Einstein)",
		"Our scientific power has outrun our spiritual power. We have guided missiles and misguided men. (Martin Luther King)",
		"Anyone who attempts to generate random numbers by deterministic means is, of course, living in a state of sin. (John von Neumann)",
		"For NASA, space is still a high priority. (Dan Quayle)",
		"Usually, terrible things that are done with the excuse that progress requires them are not really progress at all, but just terrible things. (Russell Baker)",
		"The trouble with the rat race is that even if you win, you're still a rat. (Lily Tomlin)",		
		"The world is governed more by appearance than realities, so that it is fully as necessary to seem to know something as to know it. (Daniel Webster)",
		"A lot of fellows nowadays have a B.A., M.D., or Ph.D. Unfortunately, they don't have a J.O.B. (Fats Domino)",
		"Ya gots to work with what you gots to work with. (Stevie Wonder)",
		"I have not failed. I've just found 10,000 ways that won't work. (Thomas A. Edison)",
		"Good judgment comes from experience, and often experience comes from bad judgment. (Rita Mae Brown)",
		"An election is coming. Universal peace is declared, and the foxes have a sincere interest in prolonging the lives of the poultry. (T. S. Eliot)",
		"Ninety percent of the politicians give the other ten percent a bad reputation. (Henry Kissinger)",
		"There ain't no answer. There ain't gonna be any answer. There never has been an answer. That's the answer. (Gertrude Stein)",
		"Any sufficiently advanced technology is indistinguishable from magic. (Arthur C. Clarke)",
		"War is the unfolding of miscalculations. (Barbara Tuchman)",
		"Holding on to anger is like grasping a hot coal with the intent of throwing it at someone else; you are the one who gets burned. (Buddha)",
		"It is better to travel well than to arrive. (Buddha)",
		"Age is an issue of mind over matter. If you don't mind, it doesn't matter. (Mark Twain)",
		"Be careful about reading health books. You may die of a misprint. (Mark Twain)",
		"Half the lies they tell about me aren't true. (Yogi Berra)",
		"Always go to other people's funerals, otherwise they won't come to yours. (Yogi Berra)",
		"I wish I had an answer to that because I'm tired of answering that question. (Yogi Berra)",
		"The game's isn't over until it's over. (Yogi Berra)",
		"I argue very well. Ask any of my remaining friends. I can win an argument on any topic, against any opponent. People know this, and steer clear of me at parties. Often, as a sign of their great respect, they don't even invite me. (Dave Barry)",
		"I have been a gigantic Rolling Stones fan since approximately the Spanish-American War. (Dave Barry)",
		"Don't ever take a fence down until you know why it was put up. (Robert Frost)",
		"You have to expect things of yourself before you can do them. (Michael Jordan)",
		"The only correct actions are those that demand no explanation and no apology. (Red Auerbach)",
		"If you hear a voice within you say 'you cannot paint,' then by all means paint, and that voice will be silenced. (Vincent van Gogh)",
		"Computers are useless. They can only give you answers. (Pablo Picasso)",
		"Every act of creation is first an act of destruction. (Pablo Picasso)",
		"For fast-acting relief, try   s l o w i n g   d o w n. (Lily Tomlin)",
		"Strength does not come from physical capacity. It comes from an indomitable will. (Mahatma Gandhi)",
		"During my service in the United States Congress, I took the initiative in creating the Internet. (Al Gore, CNN interview with Wolf Blitzer 3-9-99)",
		"The most overlooked advantage of owning a computer is that if they foul up there's no law against whacking them around a bit. (Eric Porterfield)",
		"We've heard that a million monkeys at a keyboard could produce the Complete Works of Shakespeare; now, thanks to the Internet, we know this is not true. (Robert Wilensky)",
		"There is only one satisfying way to boot a computer. (J. H. Goldfuss)",
		"How can you be expected to govern a country that has 246 kinds of cheese? (Charles de Gaulle)",
		"Research is what I'm doing when I don't know what I'm doing. (Wernher von Braun)",
		"An expert is a man who has made all the mistakes which can be made in a very narrow field. (Niels Bohr)",
		"Laws are like sausages, it is better not to see them being made. (Otto von Bismarck)",
		"Strength does not come from physical capacity. It comes from an indomitable will. (Mahatma Gandhi)"
	};



}
