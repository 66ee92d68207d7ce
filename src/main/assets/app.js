// Closes the menu once one of its entries is followed.
document.querySelector('#navigation nav').addEventListener('click', () => { document.getElementById('navigation').open = false; });
