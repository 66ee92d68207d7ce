// Opens the map picker, whose map is drawn from this file alone, without the network.
document.getElementById('open-map').onclick = () => document.getElementById('map-picker').showModal();
document.getElementById('cancel-picker').onclick = () => document.getElementById('map-picker').close();
